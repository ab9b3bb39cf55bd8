/**
 * A mutable pair of integer coordinates set by the constructor.
 */
class Point {

    public int x, y;

    public Point(int i, int j) {
        x = i;
        y = j;
    }
}
