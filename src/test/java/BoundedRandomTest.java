/*
 * Counts how often BoundedRandom.next returns true over many draws after setRange, expecting about
 * range percent, and none at range zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoundedRandomTest {

    private static int trueDraws(int range, int draws) {
        BoundedRandom random = new BoundedRandom();
        random.setRange(range);
        int count = 0;
        for (int i = 0; i < draws; i++) {
            if (random.next()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void nextIsTrueForAboutRangePercent() {
        int count = trueDraws(4, 100000);
        // Range 4 expects about 4000 trues in 100000 draws; the bounds allow 500 either way.
        assertTrue(count + " of 100000", count > 3500 && count < 4500);
        assertEquals(0, trueDraws(0, 100000));
    }
}
