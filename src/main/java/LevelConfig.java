public class LevelConfig {

    // a row a level: {pieces to play in all, most active at once}
    public static final int[][] limits = {
            {20, 3},
            {24, 3},
            {28, 4},
            {32, 4},
            {36, 5}
    };

}
