package WelnoLor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Draws a 5x5 marker as the decoder reads it: cell classes 0 green, 1 black, 2 red, 3 blue; every
 * row and column XORs to PARITY, but the row and column through the corner cell, which XOR to
 * PARITY^3; the 16 cells outside row 0 and column 0 carry the code, two bits a cell, from the
 * bottom-right cell leftwards and upwards, the first cell in the highest bits.
 */
final class MarkerPicture {
    static final int PARITY = 0;
    private static final Color[] COLORS = {Color.GREEN, Color.BLACK, Color.RED, Color.BLUE};

    private MarkerPicture() {
    }

    static int[][] grid(long code) {
        int[][] grid = new int[5][5];
        int bit = 30;
        for (int row = 4; row >= 1; row--) {
            for (int column = 4; column >= 1; column--, bit -= 2) {
                grid[row][column] = (int) (code >> bit) & 3;
            }
        }
        int all = 0;
        for (int i = 1; i <= 4; i++) {
            int rowXor = 0;
            int columnXor = 0;
            for (int j = 1; j <= 4; j++) {
                rowXor ^= grid[i][j];
                columnXor ^= grid[j][i];
            }
            grid[i][0] = PARITY ^ rowXor;
            grid[0][i] = PARITY ^ columnXor;
            all ^= rowXor;
        }
        grid[0][0] = PARITY ^ 3 ^ all;
        return grid;
    }

    /** Turns the grid a quarter clockwise. */
    static int[][] turn(int[][] grid) {
        int[][] turned = new int[5][5];
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 5; column++) {
                turned[column][4 - row] = grid[row][column];
            }
        }
        return turned;
    }

    /** A 320x240 PNG, white, with the grid's 24-pixel cells in its middle. */
    static byte[] png(int[][] grid) throws IOException {
        return png(grid, COLORS, Color.WHITE, new double[] {1, 1, 1});
    }

    /**
     * The same picture with colors for the cell classes and another background, seen under a
     * light that scales red, green and blue by its three factors.
     */
    static byte[] png(int[][] grid, Color[] colors, Color background, double[] light) throws IOException {
        BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(lit(background, light));
        g.fillRect(0, 0, 320, 240);
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 5; column++) {
                g.setColor(lit(colors[grid[row][column]], light));
                g.fillRect(100 + 24 * column, 60 + 24 * row, 24, 24);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    private static Color lit(Color color, double[] light) {
        return new Color((int) (color.getRed() * light[0]), (int) (color.getGreen() * light[1]),
                (int) (color.getBlue() * light[2]));
    }
}
