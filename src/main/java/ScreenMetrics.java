/**
 * Size starts at 90 by 155; fields other than rows stay 0 until assigned.
 */
public class ScreenMetrics {
     public int width = 90; // Chiều rộng của màn hình
    public int height = 155; // Chiều cao của màn hình
    public int cellSize; // Kích thước của mỗi ô
    public int columns; // Số cột
    public int rows = 1; // Số hàng

    public int gap; // Khoảng cách
    public int x; // Vị trí ngang
    public int y; // Vị trí dọc
    public int offsetX; // Độ lệch ngang
    public int margin; // Khoảng cách lề
    public int hp; // Máu
    public int power; // Năng lượng
    public int action; // Hành động
    public int direction; // Hướng
    public int frame; // Khung hình
    public int speedY; // Tốc độ dọc
}
