/*
 * Pools timed input buffers and turns them into output in timestamp order once the read position
 * reaches them. A caller takes one buffer from dequeueInput, fills it, and hands it back through
 * queueInput. queueInput drops inputs timed before the start time and queues the rest in a
 * priority queue. dequeueOutput drains queued inputs whose time is at or before readPositionUs,
 * passes each to the subclass's processInput, and fills one of two output buffers whenever
 * hasOutput reports a result. flush returns every queued and outstanding input to the pool of ten.
 */
package media.buffer;

import com.google.android.gms.internal.mlkit_vision_internal_vkp.o2_2;

import common.SharedStrings;

import decoder.BufferedDecoder;
import decoder.DecoderInputBuffer;
import decoder.DecoderOutputBuffer;

import app.dispatch.ChannelDispatcher;

import output.DecodedOutput;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

public abstract class BufferQueue implements BufferedDecoder {
    public final ArrayDeque availableInputs;
    public long nextSequence = 0;
    public long readPositionUs = 0;
    public final ArrayDeque outputBuffers;
    public final PriorityQueue pendingInputs;
    public TimedInputBuffer currentInput;
    public long startTimeUs;

    public BufferQueue() {
        availableInputs = new ArrayDeque<>();

        // Ten input buffers and two output buffers are allocated here and then recycled.
        for (int i = 0; i < 10; i++) {
            availableInputs.add(new TimedInputBuffer(1));
        }

        outputBuffers = new ArrayDeque<>();

        for (int i = 0; i < 2; i++) {
            ChannelDispatcher outputBufferOwner = new ChannelDispatcher(this, 6);
            DecoderOutputBuffer outputBuffer = new DecoderOutputBuffer();
            outputBuffer.owner = outputBufferOwner;
            outputBuffers.add(outputBuffer);
        }

        // Ordered by TimedInputBuffer.compareTo: timestamp first, then queue order.
        pendingInputs = new PriorityQueue<>();
        // This value marks the start time as unset; until setStartTime changes it, queueInput
        // keeps every input.
        startTimeUs = -9223372036854775807L;
    }

    @Override
    public final void queueInput(DecoderInputBuffer decoderInputBuffer) {
        o2_2.e(decoderInputBuffer == currentInput);
        TimedInputBuffer inputBuffer = (TimedInputBuffer) decoderInputBuffer;
        // An input is kept if it has flag 4, has a timeUs of Long.MIN_VALUE, or is not before the
        // start time. For example, with a start of 5,000,000 µs, an input at 4,999,000 is dropped.
        if (inputBuffer.hasFlag(4) || inputBuffer.timeUs == Long.MIN_VALUE || this.startTimeUs == -9223372036854775807L || inputBuffer.timeUs >= this.startTimeUs) {
            // The sequence number breaks timestamp ties in the order inputs were queued.
            inputBuffer.sequenceNumber = nextSequence++;
            pendingInputs.add(inputBuffer);
        } else {
            // Inputs before the start time are dropped and recycled.
            inputBuffer.clear();
            availableInputs.add(inputBuffer);
        }

        // Clearing currentInput lets dequeueInput hand out the next buffer.
        currentInput = null;
    }

    @Override
    public final void setStartTime(final long l) {
        this.startTimeUs = l;
    }

    @Override
    public final void setPosition(final long l) {
        this.readPositionUs = l;
    }

    @Override
    public DecoderOutputBuffer dequeueOutput() {
        DecoderOutputBuffer output = null;
        // With no free output buffer, nothing is consumed and null is returned.
        if (!outputBuffers.isEmpty()) {
            // Example: with the position at 1,000,000 and inputs pending at 900,000, 950,000 and
            // 1,200,000, the first is processed; if it yields no output, the second is tried, and
            // 1,200,000 waits.
            while (!pendingInputs.isEmpty() && ((TimedInputBuffer) pendingInputs.peek()).timeUs <= this.readPositionUs) {
                String tag = SharedStrings.TAG;
                TimedInputBuffer inputBuffer = (TimedInputBuffer) pendingInputs.poll();
                // A flag-4 input yields an empty output carrying flag 4, without calling
                // processInput.
                if (inputBuffer.hasFlag(4)) {
                    output = (DecoderOutputBuffer) outputBuffers.pollFirst();
                    output.addFlag(4);
                } else {
                    this.processInput(inputBuffer);
                    if (this.hasOutput()) {
                        DecodedOutput outputFormat = this.createOutput();

                        output = (DecoderOutputBuffer) outputBuffers.pollFirst();
                        output.outputTimeUs = inputBuffer.timeUs;
                        output.content = outputFormat;
                        output.offsetUs = inputBuffer.timeUs;
                    }
                }
                // Every consumed input returns to the pool, whether or not it produced output.
                inputBuffer.clear();
                availableInputs.add(inputBuffer);
                if (output != null) {
                    break;
                }
            }
        }
        return output;
    }

    @Override
    public final Object dequeueInput() {
        o2_2.o(currentInput == null);

        // Returns null when all ten inputs are queued or outstanding.
        if (availableInputs.isEmpty()) {
            return null;
        } else {
            return currentInput = (TimedInputBuffer) availableInputs.pollFirst();
        }
    }

    public abstract DecodedOutput createOutput();

    public abstract void processInput(TimedInputBuffer input);

    @Override
    public void flush() {
        // Sequence numbers restart from 0 because the queue is emptied below.
        nextSequence = 0L;
        readPositionUs = 0L;

        while (!pendingInputs.isEmpty()) {
            TimedInputBuffer input = (TimedInputBuffer) pendingInputs.poll();
            String tag = SharedStrings.TAG;
            input.clear();
            availableInputs.add(input);
        }
        if (currentInput != null) {
            currentInput.clear();
            availableInputs.add(currentInput);
            currentInput = null;
        }
    }

    public abstract boolean hasOutput();

    @Override
    public void release() {
    }
}
