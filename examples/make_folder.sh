#!/usr/bin/env bash
# Makes a sample "phone storage" folder for examples/calls.jsonl: documents (one hidden), and photos of which one
# has GPS in Beijing, two are copies, one is slightly changed and one shows printed words.
# Needs Debian's imagemagick and libimage-exiftool-perl. Usage: examples/make_folder.sh FOLDER
set -euo pipefail
root=$1; mkdir -p "$root/Documents" "$root/DCIM" "$root/Music"
echo "Quarterly budget review for the harbour project" > "$root/Documents/notes.txt"
# A hidden file: the media store leaves it out, so the app shares it through its own file provider.
echo "Draft minutes: the harbour committee met on Tuesday" > "$root/Documents/.draft.txt"
(cd "$root/Documents" && mkdir -p word && cat > '[Content_Types].xml' <<'XML'
<?xml version="1.0"?><Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types"><Override PartName="/word/document.xml" ContentType="application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"/></Types>
XML
echo '<?xml version="1.0"?><w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body><w:p><w:r><w:t>Annual lighthouse maintenance schedule</w:t></w:r></w:p></w:body></w:document>' > word/document.xml
python3 -m zipfile -c report.docx '[Content_Types].xml' word && rm -r '[Content_Types].xml' word)
python3 - "$root/Documents/invoice.pdf" <<'PY'
import sys
text = b"BT /F1 24 Tf 72 700 Td (Invoice for telescope repair) Tj ET"
objects = [b"<< /Type /Catalog /Pages 2 0 R >>", b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
           b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
           b"<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text), b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
out, offsets = b"%PDF-1.4\n", []
for number, body in enumerate(objects, 1):
    offsets.append(len(out))
    out += b"%d 0 obj\n%s\nendobj\n" % (number, body)
xref = len(out)
out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1) + b"".join(b"%010d 00000 n \n" % o for o in offsets)
out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
open(sys.argv[1], "wb").write(out)
PY
d=$root/DCIM
convert -size 640x480 plasma:fractal -seed 3 "$d/beach.jpg"
exiftool -q -overwrite_original -GPSLatitude=39.9 -GPSLatitudeRef=N -GPSLongitude=116.4 -GPSLongitudeRef=E \
    -DateTimeOriginal="2026:05:01 10:00:00" "$d/beach.jpg"
cp "$d/beach.jpg" "$d/beach_copy.jpg"
convert "$d/beach.jpg" -brightness-contrast 3x0 "$d/beach_edit.jpg"
exiftool -q -overwrite_original -tagsFromFile "$d/beach.jpg" -all:all "$d/beach_edit.jpg"
convert -size 640x480 gradient:blue-yellow "$d/sky.jpg"
exiftool -q -overwrite_original -DateTimeOriginal="2025:01:01 10:00:00" "$d/sky.jpg"
convert -size 640x480 xc:white -font DejaVu-Sans -pointsize 64 -annotate +40+200 'HARBOUR PASS' -annotate +40+300 'GATE 7' "$d/ticket.jpg"
echo "Lyrics that stay out of the index" > "$root/Music/lyrics.txt"
