/*
 * Checks the Sequences helpers. Order is kept and an empty sequence gives an empty list.
 * toCollection fills and returns the caller's own collection. toMutableList builds a separate list
 * on each call, and that list can be added to.
 */
package sequences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.sequences.SequencesKt;

import org.junit.Test;

/** Sequences copies a Kotlin sequence into lists and collections. */
public class SequencesTest {

    @Test
    public void toListKeepsTheOrderOfTheSequence() {
        assertEquals(Arrays.asList("a", "b", "c"), Sequences.toList(SequencesKt.sequenceOf("a", "b", "c")));
        assertEquals(Arrays.asList(), Sequences.toList(SequencesKt.sequenceOf()));
    }

    @Test
    public void toCollectionAddsToTheGivenCollection() {
        // Starts with 0 so the test shows the items are appended after what was already there.
        List<Integer> target = new ArrayList<>(Arrays.asList(0));
        assertSame(target, Sequences.toCollection(SequencesKt.sequenceOf(1, 2), target));
        assertEquals(Arrays.asList(0, 1, 2), target);
    }

    @Test
    public void toMutableListGivesANewListEachTime() {
        List<String> first = Sequences.toMutableList(SequencesKt.sequenceOf("x"));
        List<String> second = Sequences.toMutableList(SequencesKt.sequenceOf("x"));
        assertNotSame(first, second);
        first.add("y");
        assertEquals(Arrays.asList("x", "y"), first);
    }
}
