#!/usr/bin/python3
"""Makes the stand-in model and data assets in src/main/assets/models.

The real MobileCLIP2-S0 and SFace weights, the CLIP BPE vocabulary and the concept vectors cannot
be fetched here, so this program writes tiny stand-ins with exactly the contracts the app code
reads. They carry no learned meaning:

- mobileclip2_s0_vision.onnx: pixel_values float [1,3,256,256] -> image_embeds float [1,512]:
  the image's mean colour, centred on mid-grey, through a fixed orthonormal projection to 512-d.
- mobileclip2_s0_text.onnx: input_ids int64 [N,77] -> text_embeds float [N,512]: the sum, over
  the colour-word tokens of the prompt, of that colour's centred RGB through the same projection.
  Every other token adds nothing. So "red" lands where a red image does: the two models share one
  512-d space that knows only colours.
- clip_tokenizer.json: a byte-level BPE vocabulary in the layout of the tokenizers library (256
  byte characters, the same with </w>, merges for the colour and prompt words, the two specials).
- mobileclip_concepts.json: the concept ids the code names, with aliases and a prompt (the display
  label); each vector is the text stand-in's embedding of "a photo of <prompt>" (zero: no prompt
  names a colour).
- face_recognition_sface_2021dec.onnx: data float [1,3,112,112] (0-255) -> fc1 float [1,128]:
  the image averaged down to 8x8 per channel, centred on its own mean, through a fixed random
  projection, so close images give close embeddings.

Run with Debian's python3-onnx and python3-numpy:  /usr/bin/python3 tools/make_models.py
"""
import base64
import json
import os

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets", "models")
OPSET = 13
IR_VERSION = 7
DIM = 512

# Colour words and their RGB in [0, 1]. "orange" is left out: it is a food concept of the app.
COLOURS = {
    "red": (1.0, 0.0, 0.0), "green": (0.0, 0.6, 0.0), "blue": (0.0, 0.0, 1.0),
    "yellow": (1.0, 1.0, 0.0), "cyan": (0.0, 1.0, 1.0), "magenta": (1.0, 0.0, 1.0),
    "purple": (0.5, 0.0, 0.5), "pink": (1.0, 0.75, 0.8), "brown": (0.6, 0.3, 0.1),
    "white": (1.0, 1.0, 1.0), "black": (0.0, 0.0, 0.0), "gray": (0.5, 0.5, 0.5), "grey": (0.5, 0.5, 0.5),
}
PROMPT_WORDS = ["a", "an", "photo", "image", "of"]


def bytes_to_unicode():
    """The CLIP byte encoder, in the same order as ByteLevelTokenizer builds it."""
    bs = list(range(33, 127)) + list(range(161, 173)) + list(range(174, 256))
    cs = bs[:]
    n = 0
    for b in range(256):
        if b not in bs:
            bs.append(b)
            cs.append(256 + n)
            n += 1
    return [chr(c) for c in cs]


def bpe(word, ranks):
    """ClipTextEncoder's merge loop: merge the leftmost lowest-ranked pair until none is ranked."""
    symbols = list(word[:-1]) + [word[-1] + "</w>"]
    while len(symbols) > 1:
        best, best_rank = -1, None
        for i in range(len(symbols) - 1):
            rank = ranks.get((symbols[i], symbols[i + 1]))
            if rank is not None and (best_rank is None or rank < best_rank):
                best, best_rank = i, rank
        if best < 0:
            break
        symbols = symbols[:best] + [symbols[best] + symbols[best + 1]] + symbols[best + 2:]
    return symbols


def tokenizer():
    chars = bytes_to_unicode()
    vocab = {c: i for i, c in enumerate(chars)}
    vocab.update({c + "</w>": 256 + i for i, c in enumerate(chars)})
    merges, ranks = [], {}
    for word in list(COLOURS) + PROMPT_WORDS:
        # Add merges until the word becomes one token under the encoder's own merge loop.
        while True:
            symbols = bpe(word, ranks)
            if len(symbols) == 1:
                break
            pair = (symbols[0], symbols[1])
            ranks[pair] = len(merges)
            merges.append(pair[0] + " " + pair[1])
            if pair[0] + pair[1] not in vocab:
                vocab[pair[0] + pair[1]] = 512 + len(merges) - 1
    vocab["<|startoftext|>"] = 49406
    vocab["<|endoftext|>"] = 49407
    return vocab, merges


def projection():
    """A fixed 3 x 512 matrix with orthonormal rows, so cosines in RGB space are kept."""
    rng = np.random.RandomState(20261215)
    q, _ = np.linalg.qr(rng.standard_normal((DIM, 3)))
    return q.T.astype(np.float32)


def save(model, name):
    model.ir_version = IR_VERSION
    onnx.checker.check_model(model)
    onnx.save(model, os.path.join(OUT, name))


def vision_model(proj):
    nodes = [
        helper.make_node("GlobalAveragePool", ["pixel_values"], ["mean"]),
        helper.make_node("Flatten", ["mean"], ["rgb"], axis=1),
        helper.make_node("Sub", ["rgb", "grey"], ["centred"]),
        helper.make_node("MatMul", ["centred", "projection"], ["image_embeds"]),
    ]
    graph = helper.make_graph(
        nodes, "vision_stand_in",
        [helper.make_tensor_value_info("pixel_values", TensorProto.FLOAT, ["batch", 3, 256, 256])],
        [helper.make_tensor_value_info("image_embeds", TensorProto.FLOAT, ["batch", DIM])],
        [numpy_helper.from_array(np.full((3,), 0.5, np.float32), "grey"),
         numpy_helper.from_array(proj, "projection")])
    save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", OPSET)]), "mobileclip2_s0_vision.onnx")


def colour_vector(rgb, proj):
    return (np.asarray(rgb, np.float32) - 0.5) @ proj


def text_model(vocab, proj):
    words = list(COLOURS)
    ids = np.array([vocab[w + "</w>"] for w in words], np.int64)
    table = np.stack([colour_vector(COLOURS[w], proj) for w in words]).astype(np.float32)
    nodes = [
        helper.make_node("Unsqueeze", ["input_ids", "axis2"], ["ids3"]),
        helper.make_node("Equal", ["ids3", "colour_ids"], ["hits"]),
        helper.make_node("Cast", ["hits"], ["hits_f"], to=TensorProto.FLOAT),
        helper.make_node("ReduceSum", ["hits_f", "axis1"], ["counts"], keepdims=0),
        helper.make_node("MatMul", ["counts", "colour_table"], ["text_embeds"]),
    ]
    graph = helper.make_graph(
        nodes, "text_stand_in",
        [helper.make_tensor_value_info("input_ids", TensorProto.INT64, ["batch", 77])],
        [helper.make_tensor_value_info("text_embeds", TensorProto.FLOAT, ["batch", DIM])],
        [numpy_helper.from_array(np.array([2], np.int64), "axis2"),
         numpy_helper.from_array(np.array([1], np.int64), "axis1"),
         numpy_helper.from_array(ids, "colour_ids"),
         numpy_helper.from_array(table, "colour_table")])
    save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", OPSET)]), "mobileclip2_s0_text.onnx")


def face_model():
    rng = np.random.RandomState(2021)
    weights = (rng.standard_normal((3 * 8 * 8, 128)) / np.sqrt(128)).astype(np.float32)
    nodes = [
        helper.make_node("AveragePool", ["data"], ["small"], kernel_shape=[14, 14], strides=[14, 14]),
        helper.make_node("Flatten", ["small"], ["flat"], axis=1),
        helper.make_node("ReduceMean", ["flat"], ["mean"], axes=[1], keepdims=1),
        helper.make_node("Sub", ["flat", "mean"], ["centred"]),
        helper.make_node("MatMul", ["centred", "weights"], ["fc1"]),
    ]
    graph = helper.make_graph(
        nodes, "face_stand_in",
        [helper.make_tensor_value_info("data", TensorProto.FLOAT, [1, 3, 112, 112])],
        [helper.make_tensor_value_info("fc1", TensorProto.FLOAT, [1, 128])],
        [numpy_helper.from_array(weights, "weights")])
    save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", OPSET)]), "face_recognition_sface_2021dec.onnx")


# The concept ids the code names (TextScorer, LabelTaxonomy), their groups and aliases.
CONCEPTS = [
    ("person", "people", ["person", "people", "人物"]), ("portrait", "people", ["portrait", "人像"]),
    ("crowd", "people", ["crowd", "人群"]), ("selfie", "people", ["selfie", "自拍"]),
    ("child", "people", ["child", "kid", "孩子"]), ("woman", "people", ["woman", "女人"]),
    ("man", "people", ["man", "男人"]),
    ("pet", "animals", ["pet", "宠物"]), ("cat", "animals", ["cat", "猫"]), ("dog", "animals", ["dog", "狗", "狗狗"]),
    ("bird", "animals", ["bird", "鸟"]), ("wildlife", "animals", ["wildlife", "野生动物"]),
    ("plant", "nature", ["plant", "植物"]), ("flower", "nature", ["flower", "花"]), ("tree", "nature", ["tree", "树"]),
    ("water", "nature", ["water", "水"]), ("sea", "nature", ["sea", "大海"]), ("beach", "nature", ["beach", "海滩"]),
    ("building", "places", ["building", "建筑"]), ("city", "places", ["city", "城市"]), ("room", "places", ["room", "房间"]),
    ("home_interior", "places", ["home interior", "室内"]),
    ("food", "food", ["food", "美食"]), ("fruit", "food", ["fruit", "水果"]), ("vegetable", "food", ["vegetable", "蔬菜"]),
    ("meat", "food", ["meat", "肉"]), ("orange", "food", ["橙子"]),
    ("sports", "activities", ["sports", "运动"]), ("travel", "activities", ["travel", "旅行"]),
    ("document", "documents", ["document", "文档图片"]), ("receipt", "documents", ["receipt", "收据", "小票"]),
    ("invoice", "documents", ["invoice", "发票"]), ("id_card", "documents", ["id card", "身份证"]),
    ("bank_card", "documents", ["bank card", "银行卡"]), ("passport", "documents", ["passport", "护照"]),
    ("certificate", "documents", ["certificate", "证书"]), ("contract", "documents", ["contract", "合同"]),
    ("medical_report", "documents", ["medical report", "体检报告"]), ("chart", "documents", ["chart", "图表"]),
    ("table_document", "documents", ["table", "表格"]), ("screenshot", "documents", ["screenshot", "截图"]),
    ("chat_screenshot", "documents", ["chat screenshot", "聊天记录"]), ("qr_code", "documents", ["qr code", "二维码"]),
    ("barcode", "documents", ["barcode", "条形码"]), ("poster", "documents", ["poster", "海报"]),
    ("calendar", "documents", ["calendar", "日历"]), ("newspaper", "documents", ["newspaper", "报纸"]),
    ("delivery_label", "documents", ["delivery label", "快递单"]),
]


def text_embedding(prompt, vocab, merges, proj):
    """What the text stand-in gives for one prompt, unit length (or zero)."""
    ranks = {tuple(m.split(" ", 1)): i for i, m in enumerate(merges)}
    colour_ids = {vocab[w + "</w>"]: w for w in COLOURS}
    vector = np.zeros(DIM, np.float32)
    for word in prompt.lower().split():
        for symbol in bpe(word, ranks):
            word_of = colour_ids.get(vocab.get(symbol))
            if word_of is not None:
                vector += colour_vector(COLOURS[word_of], proj)
    norm = np.linalg.norm(vector)
    return vector / norm if norm > 0 else vector


def main():
    os.makedirs(OUT, exist_ok=True)
    proj = projection()
    vocab, merges = tokenizer()
    with open(os.path.join(OUT, "clip_tokenizer.json"), "w", encoding="utf-8") as f:
        json.dump({"model": {"type": "BPE", "vocab": vocab, "merges": merges}}, f, ensure_ascii=False)
    concepts = []
    for concept_id, group, aliases in CONCEPTS:
        # The prompt is the concept's display label (PreviewBuilder shows it for a query token).
        prompt = concept_id.replace("_", " ")
        vector = text_embedding("a photo of " + prompt, vocab, merges, proj).astype("<f4")
        concepts.append({"id": concept_id, "group": group, "aliases": aliases, "prompt": prompt,
                         "vector": base64.b64encode(vector.tobytes()).decode("ascii")})
    with open(os.path.join(OUT, "mobileclip_concepts.json"), "w", encoding="utf-8") as f:
        json.dump({"dimension": DIM, "concepts": concepts}, f, ensure_ascii=False, indent=1)
    vision_model(proj)
    text_model(vocab, proj)
    face_model()


if __name__ == "__main__":
    main()
