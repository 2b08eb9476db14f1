/*
 * Drains a Sequence, in iteration order, into a caller's collection, a new ArrayList, or a
 * read-only list made from that ArrayList. The sequence is iterated once per call.
 */
package sequences;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

public class Sequences {

    public static final <T, C extends Collection<? super T>> C toCollection(Sequence<? extends T> sequence, C destination) {
        // Null arguments fail at once, before any element is read.
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        Iterator<? extends T> it = sequence.iterator();
        while (it.hasNext()) {
            // Duplicates and nulls are added exactly as the destination itself accepts them.
            destination.add(it.next());
        }
        return destination;
    }

    public static final <T> List<T> toList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        // optimizeReadOnlyList may replace a list of zero or one elements with an empty or a
        // single-element list.
        return CollectionsKt.optimizeReadOnlyList(toMutableList(sequence));
    }

    public static final <T> List<T> toMutableList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return toCollection(sequence, new ArrayList<>());
    }
}
