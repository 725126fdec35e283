/*
 * Random whose next() returns true when nextInt() falls strictly between two bounds, widened
 * symmetrically by setRange.
 */
import java.util.Random;

public class BoundedRandom extends Random {

    private int lower = Integer.MIN_VALUE;
    private int upper = Integer.MAX_VALUE;

    public BoundedRandom() {
        super();
    }

    // Makes next() return true for about 'range' percent of draws.
    public void setRange(int range) {
        // Range 4 gives bounds of plus or minus 85899344, about 4 percent of all int draws.
        lower = -21474836 * range;
        upper = 21474836 * range;
    }

    public boolean next() {
        int num = nextInt();
        if (num > lower && num < upper) {
            return true;
        } else {
            return false;
        }
    }
}
