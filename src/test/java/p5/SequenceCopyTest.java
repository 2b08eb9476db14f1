package p5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.sequences.SequencesKt;

import org.junit.Test;

/** g_2 copies a Kotlin sequence into lists and collections. */
public class SequenceCopyTest {

    @Test
    public void toListKeepsTheOrderOfTheSequence() {
        assertEquals(Arrays.asList("a", "b", "c"), g_2.d(SequencesKt.sequenceOf("a", "b", "c")));
        assertEquals(Arrays.asList(), g_2.d(SequencesKt.sequenceOf()));
    }

    @Test
    public void toCollectionAddsToTheGivenCollection() {
        List<Integer> target = new ArrayList<>(Arrays.asList(0));
        assertSame(target, g_2.c(SequencesKt.sequenceOf(1, 2), target));
        assertEquals(Arrays.asList(0, 1, 2), target);
    }

    @Test
    public void toMutableListGivesANewListEachTime() {
        List<String> first = g_2.e(SequencesKt.sequenceOf("x"));
        List<String> second = g_2.e(SequencesKt.sequenceOf("x"));
        assertNotSame(first, second);
        first.add("y");
        assertEquals(Arrays.asList("x", "y"), first);
    }
}
