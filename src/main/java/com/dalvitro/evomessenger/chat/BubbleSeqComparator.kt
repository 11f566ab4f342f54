package com.dalvitro.evomessenger.chat

/** Ascending by seq. Bubbles without a seq sort last. */
internal class BubbleSeqComparator : Comparator<Bubble> {
    /**
     * A null seq counts as Long.MAX_VALUE, so it ties with a real maximum seq.
     */
    override fun compare(a: Bubble, b: Bubble): Int =
        compareValues(a.seq ?: Long.MAX_VALUE, b.seq ?: Long.MAX_VALUE)
}
