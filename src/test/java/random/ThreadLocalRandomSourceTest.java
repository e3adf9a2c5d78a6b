/*
 * Checks over 100 draws that ThreadLocalRandomSource keeps each value in its half-open range:
 * nextInt(3, 7) in 3..6, nextLong(10, 12) in 10..11, nextDouble(0.5) in [0, 0.5), and nextInt(4)
 * in 0..3.
 */
package random;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadLocalRandomSourceTest {
    @Test
    public void numbersInRange() {
        ThreadLocalRandomSource random = new ThreadLocalRandomSource();
        for (int i = 0; i < 100; i++) {
            int n = random.nextInt(3, 7);
            long l = random.nextLong(10L, 12L);
            double d = random.nextDouble(0.5);
            int bits = random.nextInt(4);
            assertTrue(n >= 3 && n < 7 && l >= 10 && l < 12 && d >= 0 && d < 0.5 && bits >= 0 && bits < 4);
        }
    }
}
