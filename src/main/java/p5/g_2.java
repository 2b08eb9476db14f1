package p5;

import a5.h_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import k5.i_2;

public class g_2 extends f_2 {

    /**
     * Adds each element to destination in iteration order and returns that same collection, not a
     * copy.
     */
    public static final <T, C extends Collection<? super T>> C c(b_2<? extends T> sequence, C destination) {
        i_2.e(sequence, "<this>");
        i_2.e(destination, "destination");
        Iterator<? extends T> it = sequence.iterator();
        while (it.hasNext()) {
            destination.add(it.next());
        }
        return destination;
    }

    public static final <T> List<T> d(b_2<? extends T> sequence) {
        i_2.e(sequence, "<this>");
        return h_2.f(e(sequence));
    }

    public static final <T> List<T> e(b_2<? extends T> sequence) {
        i_2.e(sequence, "<this>");
        // A new ArrayList is created on every call, so the result is never shared with the
        // sequence.
        return c(sequence, new ArrayList<>());
    }
}
