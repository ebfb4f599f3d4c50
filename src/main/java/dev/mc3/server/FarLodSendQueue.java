/*
 * Buffers finished Far LOD columns for sending, one payload at a time, and drains whole columns in
 * the order they were added. peekPayload and poll work on the head column, and poll advances its
 * cursor and records whether any of its payloads was covered. payloadCount tracks the total of
 * unsent payloads across all columns.
 */
package dev.mc3.server;

import dev.mc3.net.payload.VoxyIngestPayload;

import java.util.ArrayDeque;
import java.util.function.LongConsumer;

import org.jetbrains.annotations.Nullable;

/**
 * Drain queue for Far LOD results. Each column carries one
 * {@link VoxyIngestPayload} per step, handed out one at a time; columns are
 * drained in the order they were added.
 */
final class FarLodSendQueue {
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private int payloadCount;

    void add(FarLodGeneration.ColumnResult result) {
        if (result.cubes().isEmpty()) {
            // Never enqueue a column with nothing to send.
            return;
        }
        entries.addLast(new Entry(result));
        // The count grows by every step of the column. poll lowers it by one and clear zeroes it.
        payloadCount += result.cubes().size();
    }

    /** The next payload {@link #poll} would return. Precondition: not empty. */
    VoxyIngestPayload peekPayload() {
        Entry first = entries.getFirst();
        return first.result.cubes().get(first.next);
    }

    /**
     * Pops the next payload, dropping its column once its last step was
     * polled. Returns the column's {@link Entry} when that step completed the
     * column ({@link Entry#covered()} then tells whether any step was
     * covered), else {@code null}.
     */
    @Nullable
    Entry poll(boolean covered) {
        Entry first = entries.getFirst();
        // Coverage is sticky: one covered step marks the whole column as covered.
        first.covered |= covered;
        first.next++;
        payloadCount--;
        // The column leaves the queue only after its last payload. Example: with 3 cubes, the
        // third poll returns the entry and the first two return null.
        if (first.next == first.result.cubes().size()) {
            entries.pollFirst();
            return first;
        }
        return null;
    }

    /** Payloads pending across all queued columns. */
    int size() {
        return payloadCount;
    }

    boolean isEmpty() {
        return entries.isEmpty();
    }

    void clear() {
        entries.clear();
        payloadCount = 0;
    }

    /**
     * Visits columns from the head of the queue to the tail without removing any.
     */
    void forEachColumn(LongConsumer action) {
        for (Entry entry : entries) {
            action.accept(entry.column());
        }
    }

    /** One queued column and the index of its next payload. */
    static final class Entry {
        private final FarLodGeneration.ColumnResult result;
        private int next;
        private boolean covered;

        private Entry(FarLodGeneration.ColumnResult result) {
            this.result = result;
        }

        long column() {
            return result.column();
        }

        /** Whether any polled step was covered; false until then. */
        boolean covered() {
            return covered;
        }
    }
}
