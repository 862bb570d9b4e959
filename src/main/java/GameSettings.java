/**
 * Lưu lại cài đặt chơi gồm score,level,state,count
 */
public class GameSettings {

    public int state; // Trạng thái

    public int level;

    public int count;

    public int timeLimit; //Thời gian giới hạn

    public int phase; // Giai đoạn

    public int lives; // Số mạng

    public int score; // Điểm số

    public int bonus; // Điểm thưởng

    public int step = 1; // Bước

    public int delay; // Thời gian trễ

    public int offset; // Vị trí bắt đầu

    public int cellSize; // Kích thước của mỗi ô

    public int maxScore = 100; // Điểm số tối đa

    /**
     * Level, count and offset stay 0, and step keeps its field value of 1; maxScore gets 100 again
     * here.
     */
    public GameSettings() {
        lives = 30;

        timeLimit = 155;

        maxScore = 100;

        cellSize = 5;

        delay = 11;

        score = 0;

        state = 1;

        bonus = 40;

        phase = 1;
    }

}
