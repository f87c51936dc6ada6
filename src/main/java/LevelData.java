/**
 * The piece types of each level, a row a type: {kind (2: carries a blast), speed px/s, score,
 * count, cooldown ms, hit points, image id, sprite set id (-1: none)}.
 */
public class LevelData {

    public static final int[][] TABLE_0 = {
            {1, 40, 6, 2, 2500, 1, 4110, 4100},
            {2, 30, 10, 1, 6000, 2, 4111, 4101}
    };

    public static final int[][] TABLE_1 = {
            {1, 45, 6, 2, 2200, 1, 4110, 4100},
            {1, 70, 8, 1, 4000, 1, 4112, 4102},
            {2, 30, 10, 1, 6000, 2, 4111, 4101}
    };

    public static final int[][] TABLE_2 = {
            {1, 50, 6, 2, 2000, 1, 4110, 4100},
            {2, 35, 10, 1, 5000, 2, 4111, 4101},
            {1, 30, 12, 1, 5000, 4, 4114, 4104}
    };

    public static final int[][] TABLE_3 = {
            {1, 55, 6, 2, 1800, 2, 4110, 4100},
            {1, 80, 8, 2, 3500, 1, 4112, 4102},
            {2, 35, 10, 1, 4500, 3, 4111, 4101}
    };

    public static final int[][] TABLE_4 = {
            {1, 60, 6, 2, 1600, 2, 4110, 4100},
            {1, 90, 8, 2, 3000, 1, 4112, 4102},
            {2, 40, 10, 1, 4000, 3, 4111, 4101},
            {1, 35, 12, 1, 4000, 5, 4114, 4104}
    };

}
