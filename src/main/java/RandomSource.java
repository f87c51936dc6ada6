import java.util.Random;

// java.util.Random already has setSeed(long) and nextInt(int)
public class RandomSource extends Random {
}
