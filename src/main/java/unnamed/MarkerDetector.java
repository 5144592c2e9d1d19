/*
 * Locates a square marker of coloured cells in an image and reads it as a packed long. decode runs
 * up to three binarisation stages. Each stage builds a light and dark map of the pixels, estimates
 * a box and two sets of four corners, one set by scanning and one by contour tracing, and keeps
 * the steadier set. It then checks that the quad is close to a square and lays a 5x5 grid of
 * sample points over it. In mode 1 it samples colours around each point and tries four classifiers
 * in turn; each writes a code per cell for decodeGrid, which checks row and column XOR parities,
 * finds the orientation corner and packs the other 16 cells two bits each. The steps share their
 * state through fields, so loadPixels must run before decode, and release ends all use of the
 * object.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MarkerDetector {
   /**
    * Result of the last decode. decodeGrid shifts it left two bits per data cell and adds that
    * cell's code, so a 5x5 grid fills its low 32 bits. decode clears it before each stage.
    */
   private long bits;
   private int imageWidth;
   private int imageHeight;
   /**
    * Only the value 1 lets decode sample colours and classify cells; with any other mode every
    * pass stops after the quad checks.
    */
   private int mode;
   private int[] pixels = null;
   /**
    * Per-cell score left by the last classifier. classifyCell stores the winning vote share in
    * percent. classifyCellAgainst stores the hue in whole degrees, or -1 for a cell it coded 1 by
    * contrast.
    */
   private int[] regionScores = new int[40];
   /**
    * Binarisation stage of the current pass, 0 to 2; decode advances it after each failed pass.
    */
   private short attempt;
   /**
    * Set by decodeGrid to the parity value that the rows and columns share; decode swaps 1 and 3
    * after a successful read.
    */
   private short phase;
   /**
    * Number of current entries per cell in sampleColors, 44, 19, 6 or 1, chosen by buildSamples
    * from the grid spacing; every classifier averages or votes over exactly this many.
    */
   private short sampleCount;
   /**
    * Grid dimensions are set by validateQuad to 5 by 5. gridSize is their product, which is the
    * number of sample points, sampled cells and cell codes in use.
    */
   private short gridWidth;
   private short gridHeight;
   private short gridSize;
   /**
    * Per-pixel working map indexed [row][column]. It holds 255 for light, 0 for dark and 127 for
    * dark pixels reached from the image border. After pickCandidate it also holds the trace labels
    * 50, 100, 150 and 200 on walked contours.
    */
   private short[][] binaryMap = null;
   /**
    * Working box in pixel coordinates. findCorners sets it from long light runs, scanCorners
    * clamps it, pickCandidate narrows it to a traced box, and computeBounds resets it to the
    * chosen corners. Each estimate reads whatever the previous step left.
    */
   private short left;
   private short right;
   private short top;
   private short bottom;
   /**
    * Brightness cut-off for binarisation. classifyPixel and classifyCellAgainst also read it, and
    * two thirds of it marks a cell as dark.
    */
   private short threshold;
   /**
    * Result of validateQuad for the current pass: 0 when the grid was laid out and 1 to 4 for the
    * check that failed. It is -1 before a pass and after a failed one.
    */
   private short status;
   private short[] thresholds = new short[3];
   /**
    * Code per grid cell in row-major order: 0, 2 or 3 for a colour class, 1 for a dark cell and -1
    * for an undecided cell. Every classifier resets the first gridSize entries to -1 before
    * filling them.
    */
   private short[] cellCodes = new short[40];
   /**
    * Four quad points. scanCorners first fills them with the topmost, bottommost, leftmost and
    * rightmost dark pixels, which serve as seeds for tracing. decode then replaces them with the
    * chosen quad, in which 0 is opposite 3 and 1 is opposite 2. validateQuad later pulls them one
    * pixel inward.
    */
   private ShortPoint[] corners = new ShortPoint[4];
   /**
    * Grid crossing for each cell in row-major order, written by validateQuad and read by
    * buildSamples.
    */
   private ShortPoint[] samplePoints = new ShortPoint[40];
   /**
    * RGB samples per cell; only the first sampleCount entries of each row belong to the current
    * pass.
    */
   private ShortTriple[][] sampleColors = new ShortTriple[40][50];
   private Image image = null;
   /**
    * Set by copyPoint after a back-left step so that the next move cannot take that step again.
    * traceEdge clears it at the start of each trace.
    */
   private boolean turnedLast;

   /**
    * Keeps the image until loadPixels reads it; no pixel work happens here.
    */
   public MarkerDetector(short mode, Image image) {
      this.mode = mode;
      this.image = image;
   }

   /**
    * Copies the image into a packed ARGB array of width times height, row after row, and allocates
    * a binary map of the same size. It then drops the image reference, so it can run only once per
    * instance and must run before decode.
    */
   public final void loadPixels() {
      this.imageWidth = this.image.getWidth();
      this.imageHeight = this.image.getHeight();
      this.binaryMap = new short[this.imageHeight][this.imageWidth];
      this.pixels = new int[this.imageWidth * this.imageHeight];
      this.image.getRGB(this.pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight);
      this.image = null;
      System.gc();
   }

   /**
    * Runs up to three passes, one per binarisation stage, and stops at the first pass that decodes
    * a grid. It returns bits, which is 0 when no pass succeeds, because each pass clears bits and
    * decodeGrid writes it only on success.
    */
   public final long decode() {
      this.bits = 0L;
      this.attempt = 0;
      this.status = -1;
      ShortPoint[] quad1 = new ShortPoint[4];
      ShortPoint[] quad2 = new ShortPoint[4];

      boolean decoded;
      do {
         this.bits = 0L;
         decoded = false;
         this.prepareBinary(this.attempt);
         this.findCorners();
         // scanCorners clamps the box that findCorners produced and picks the seed points that
         // pickCandidate traces.
         this.scanCorners();
         // quad1 is taken from dark pixels before pickCandidate writes trace labels into the map;
         // moving this call after it would make it see relabelled pixels.
         this.estimateCorners((short)0, quad1);
         // pickCandidate traces the seeds, narrows the box to the best traced region and returns
         // its label, so quad2 is estimated from the contour pixels that carry that label.
         this.estimateCorners(this.pickCandidate(), quad2);
         System.gc();
         // isBetter keeps quad1 unless quad2 has usable spans and its opposite sides match
         // strictly more closely.
         boolean betterA = isBetter(quad1, quad2);
         short i;
         if (betterA) {
            for(i = 0; i < 4; ++i) {
               this.corners[i] = quad1[i];
            }
         } else {
            for(i = 0; i < 4; ++i) {
               this.corners[i] = quad2[i];
            }
         }

         // The box is recomputed from the chosen quad because buildSamples derives the sample
         // spacing from it.
         this.computeBounds();
         this.status = this.validateQuad();
         // validateQuad also lays out samplePoints, so buildSamples runs only after validateQuad
         // has returned 0.
         if (this.status == 0 && this.mode == 1) {
            decoded = this.buildSamples();
         }

         // After a success, phase 1 becomes 3 and phase 3 becomes 1; any other phase is kept.
         if (decoded) {
            if (this.phase == 1) {
               this.phase = 3;
            } else if (this.phase == 3) {
               this.phase = 1;
            }
         } else {
            // A failed pass resets status so that callers do not see a partial result, and moves
            // on to the next binarisation stage.
            this.status = -1;
            ++this.attempt;
         }
      } while(this.attempt <= 2 && !decoded);

      return this.bits;
   }

   /**
    * Drops every buffer and the image; loadPixels and decode fail if called afterwards.
    */
   public final void release() {
      this.thresholds = null;
      this.cellCodes = null;
      this.corners = null;
      this.samplePoints = null;
      this.sampleColors = null;
      this.image = null;
      this.pixels = null;
      this.binaryMap = null;
      System.gc();
   }

   /**
    * Splits the packed pixel at row y, column x into its red, green and blue bytes and drops
    * alpha. The index is y times width plus x, so callers pass the row first.
    */
   private ShortTriple samplePixel(int y, int x) {
      int idx = y * this.imageWidth + x;
      ShortTriple color = new ShortTriple();
      color.first = (short)(this.pixels[idx] >> 16 & 255);
      color.second = (short)(this.pixels[idx] >> 8 & 255);
      color.third = (short)(this.pixels[idx] & 255);
      return color;
   }

   /**
    * Builds binaryMap for one stage. Stage 0 derives its cut-off from the image's own brightness
    * range and compares each pixel's channel mean with it. Stages 1 and 2 use the fixed cut-offs
    * 110 and 70 and require all three channels to exceed them. The map then goes through border
    * marking, growth and finalising in that order, because each step reads marks that the previous
    * one wrote.
    */
   private void prepareBinary(short stage) {
      switch(stage) {
      case 0:
         this.threshold = this.computeThreshold();
         this.thresholds[0] = 55;
         this.thresholds[1] = 60;
         this.thresholds[2] = 65;
         break;
      case 1:
         this.threshold = 110;
         this.thresholds[0] = 55;
         this.thresholds[1] = 60;
         this.thresholds[2] = 65;
         break;
      case 2:
         this.threshold = 70;
         this.thresholds[0] = 50;
         this.thresholds[1] = 55;
         this.thresholds[2] = 60;
      }

      this.binarizePixels(stage);
      this.markBorders();
      this.growMarks();
      this.finalizeMarks();
   }

   /**
    * Scans the channel mean of every pixel, which lies between 0 and 255, for its minimum and
    * maximum, and derives the cut-off from those two extremes. Example: a minimum of 30 and a
    * maximum of 230 give 30 + 200 * 3 / 5 = 150.
    */
   private short computeThreshold() {
      short maxLum = 0;
      short minLum = 255;
      int[] histogram = new int[256];
      int[] smoothed = new int[256];

      int i;
      int j;
      int sum;
      for(i = 0; i <= 255; ++i) {
         histogram[i] = 0;
      }

      for(i = 0; i < this.imageHeight; ++i) {
         for(j = 0; j < this.imageWidth; ++j) {
            ShortTriple color = this.samplePixel(i, j);
            // The integer mean of three bytes lies between 0 and 255, so it always indexes the
            // 256-bin histogram.
            int lum = (color.first + color.second + color.third) / 3;
            ++histogram[lum];
            if (minLum > lum) {
               minLum = (short)lum;
            }

            if (maxLum < lum) {
               maxLum = (short)lum;
            }
         }
      }

      for(i = 0; i <= 255; ++i) {
         if (i == 0) {
            sum = histogram[i] + histogram[i + 1] + histogram[i + 2];
            smoothed[i] = sum / 3 * 100;
         } else if (i == 1) {
            sum = histogram[i - 1] + histogram[i] + histogram[i + 1] + histogram[i + 2];
            smoothed[i] = sum / 4 * 100;
         } else if (i == 254) {
            sum = histogram[i - 2] + histogram[i - 1] + histogram[i] + histogram[i + 1];
            smoothed[i] = sum / 4 * 100;
         } else if (i == 255) {
            sum = histogram[i - 2] + histogram[i - 1] + histogram[i];
            smoothed[i] = sum / 3 * 100;
         } else {
            sum = histogram[i - 2] + histogram[i - 1] + histogram[i] + histogram[i + 1] + histogram[i + 2];
            smoothed[i] = sum / 5 * 100;
         }
      }

      // threshold at 3/5 of the way from the darkest to the brightest pixel
      short result = (short)(minLum + (maxLum - minLum) * 3 / 5);
      System.gc();
      return result;
   }

   /**
    * Writes 255 for light pixels and 0 for dark ones. Stage 0 tests the channel mean against
    * threshold. Later stages call a pixel light only when red, green and blue all exceed it, so
    * tinted pixels fall to dark. Example with threshold 110: (200, 120, 90) has mean 136, so it is
    * light in stage 0 but dark in stage 1.
    */
   private void binarizePixels(short stage) {
      int i;
      int j;
      if (stage == 0) {
         for(i = 0; i < this.imageHeight; ++i) {
            for(j = 0; j < this.imageWidth; ++j) {
               ShortTriple color = this.samplePixel(i, j);
               int lum = (color.first + color.second + color.third) / 3;
               this.binaryMap[i][j] = (short)(lum > this.threshold ? 255 : 0);
            }
         }
      } else {
         for(i = 0; i < this.imageHeight; ++i) {
            for(j = 0; j < this.imageWidth; ++j) {
               ShortTriple color = this.samplePixel(i, j);
               this.binaryMap[i][j] = (short)(color.first > this.threshold && color.second > this.threshold && color.third > this.threshold ? 255 : 0);
            }
         }
      }

      System.gc();
   }

   /**
    * Marks dark pixels on the four image edges with 127, the seed value that growMarks spreads
    * inward; light edge pixels stay 255.
    */
   private void markBorders() {
      int i;
      for(i = 0; i < this.imageHeight; ++i) {
         if (this.binaryMap[i][0] == 0) {
            this.binaryMap[i][0] = 127;
         }

         if (this.binaryMap[i][this.imageWidth - 1] == 0) {
            this.binaryMap[i][this.imageWidth - 1] = 127;
         }
      }

      for(i = 0; i < this.imageWidth; ++i) {
         if (this.binaryMap[0][i] == 0) {
            this.binaryMap[0][i] = 127;
         }

         if (this.binaryMap[this.imageHeight - 1][i] == 0) {
            this.binaryMap[this.imageHeight - 1][i] = 127;
         }
      }

   }

   /**
    * Spreads 127 from the border into connected dark pixels: a pixel still at 0 becomes 127 when
    * any of its eight neighbours is 127. Each loop step also checks a mirrored position counted
    * back from the far corner, so one call spreads marks both down and right and up and left.
    */
   private void growMarks() {
      for(int i = 1; i < this.imageHeight - 1; ++i) {
         short i2 = (short)(this.imageHeight - i);

         for(int j = 1; j < this.imageWidth - 1; ++j) {
            short j2 = (short)(this.imageWidth - j);
            if (this.binaryMap[i][j] == 0 && (this.binaryMap[i - 1][j - 1] == 127 || this.binaryMap[i - 1][j] == 127 || this.binaryMap[i - 1][j + 1] == 127 || this.binaryMap[i][j - 1] == 127 || this.binaryMap[i][j + 1] == 127 || this.binaryMap[i + 1][j - 1] == 127 || this.binaryMap[i + 1][j] == 127 || this.binaryMap[i + 1][j + 1] == 127)) {
               this.binaryMap[i][j] = 127;
            }

            if (this.binaryMap[i2][j2] == 0 && (this.binaryMap[i2 + 1][j2 - 1] == 127 || this.binaryMap[i2 + 1][j2] == 127 || this.binaryMap[i2 + 1][j2 + 1] == 127 || this.binaryMap[i2][j2 - 1] == 127 || this.binaryMap[i2][j2 + 1] == 127 || this.binaryMap[i2 - 1][j2 - 1] == 127 || this.binaryMap[i2 - 1][j2] == 127 || this.binaryMap[i2 - 1][j2 + 1] == 127)) {
               this.binaryMap[i2][j2] = 127;
            }
         }
      }

   }

   /**
    * Turns into 255 every 127 pixel that can be reached in a straight line from an image edge
    * before any dark pixel. Four sweeps do this: from the left and right of each row, and from the
    * top and bottom of each column. Each sweep stops at the first 0 it meets. A 127 pixel hidden
    * behind dark pixels in all four directions keeps 127, and traces with labels 150 and 200 count
    * it as inside.
    */
   private void finalizeMarks() {
      short row;
      short col;
      short next;
      short nextRow;
      for(row = 0; row < this.imageHeight; ++row) {
         for(col = 0; col < this.imageWidth; ++col) {
            switch(this.binaryMap[row][col]) {
            case 0:
               // Setting col to imageWidth ends this row's sweep at the first dark pixel.
               col = (short)this.imageWidth;
               break;
            case 127:
               this.binaryMap[row][col] = 255;
            }
         }
      }

      for(row = 0; row < this.imageHeight; ++row) {
         for(next = (short)this.imageWidth; (col = (short)(next - 1)) >= 0; next = col) {
            switch(this.binaryMap[row][col]) {
            case 0:
               col = 0;
            case 127:
               this.binaryMap[row][col] = 255;
            }
         }
      }

      for(col = 0; col < this.imageWidth; ++col) {
         for(row = 0; row < this.imageHeight; ++row) {
            switch(this.binaryMap[row][col]) {
            case 0:
               row = (short)this.imageHeight;
               break;
            case 127:
               this.binaryMap[row][col] = 255;
            }
         }
      }

      for(next = (short)this.imageWidth; (col = (short)(next - 1)) >= 0; next = col) {
         for(nextRow = (short)this.imageHeight; (row = (short)(nextRow - 1)) >= 0; nextRow = row) {
            switch(this.binaryMap[row][col]) {
            case 0:
               row = 0;
               break;
            case 127:
               this.binaryMap[row][col] = 255;
            }
         }
      }

   }

   /**
    * Estimates the marker's box. It first finds the densest dark spot among the 49 points of a 7x7
    * grid over the image. The spot's row and column then split the image, and each part gives one
    * edge from the position of its longest light run: top from runs above the spot, bottom from
    * runs below, and left and right from column runs. The result is stored so that left is at most
    * right and top at most bottom.
    */
   private void findCorners() {
      ShortPoint runStart = new ShortPoint(0, 0);
      ShortPoint[] edges = new ShortPoint[4];
      // Grid points sit at multiples of an eighth of each dimension, so all seven points per axis
      // lie inside the image. Example: an image 240 wide by 320 high gives cells 30 by 40, points
      // at columns 30 to 210 and rows 40 to 280, and radius 14.
      int cellHeight = this.imageHeight / 8;
      int cellWidth = this.imageWidth / 8;
      short[] darkCounts = new short[]{0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0};
      short bestCell = 24;

      for(short i = 0; i < 4; ++i) {
         edges[i] = new ShortPoint(0, 0);
      }

      // The window half-size is half the smaller cell side minus one, so the windows around
      // neighbouring grid points do not overlap.
      short radius = (short)((cellHeight > cellWidth ? cellWidth : cellHeight) / 2 - 1);
      // An image under 32 px on its shorter side gives a radius of 0 or less; the box then keeps
      // its previous values.
      if (radius <= 0) {
         return;
      }

      // count dark pixels around each point of a 7x7 grid
      for(short gridRow = 0; gridRow < 7; ++gridRow) {
         for(short gridCol = 0; gridCol < 7; ++gridCol) {
            short centerRow = (short)((gridRow + 1) * cellHeight);
            short centerCol = (short)((gridCol + 1) * cellWidth);
            short cell = (short)(gridRow * 7 + gridCol);

            // Four quadrant windows, each radius by radius, are counted around the point. Because
            // offset 0 is in more than one quadrant, pixels on the point's own row and column
            // count twice and the point itself four times.
            for(short dy = 0; dy < radius; ++dy) {
               for(short dx = 0; dx < radius; ++dx) {
                  if (this.binaryMap[centerRow - dy][centerCol - dx] == 0) {
                     ++darkCounts[cell];
                  }

                  if (this.binaryMap[centerRow + dy][centerCol + dx] == 0) {
                     ++darkCounts[cell];
                  }

                  if (this.binaryMap[centerRow - dy][centerCol + dx] == 0) {
                     ++darkCounts[cell];
                  }

                  if (this.binaryMap[centerRow + dy][centerCol - dx] == 0) {
                     ++darkCounts[cell];
                  }
               }
            }
         }
      }

      // Starting from the middle cell 24 with a strict comparison makes the centre win any tie
      // with it; among other equal counts the earliest cell wins.
      short bestCount = darkCounts[24];

      for(short cell = 0; cell < 49; ++cell) {
         if (bestCount < darkCounts[cell]) {
            bestCell = cell;
            bestCount = darkCounts[cell];
         }
      }

      // Converts the winning cell back to pixels. Cell 24 gives column 4 * cellWidth and row 4 *
      // cellHeight, the middle of the image.
      short splitCol = (short)((bestCell % 7 + 1) * cellWidth);
      short splitRow = (short)((bestCell / 7 + 1) * cellHeight);
      short longestRun = 0;

      // longest light run above the split row
      for(short row = 0; row < splitRow; ++row) {
         short run = 0;

         for(short col = 0; col < this.imageWidth; ++col) {
            if (this.binaryMap[row][col] == 255) {
               if (run == 0) {
                  runStart.y = row;
                  runStart.x = col;
               }

               // The >= test lets a later run of equal length replace the earlier one, so among
               // equally long runs the one found last is kept.
               if (++run >= longestRun) {
                  edges[0].y = runStart.y;
                  edges[0].x = runStart.x;
                  longestRun = run;
               }
            } else {
               run = 0;
               // Once a dark pixel lies beyond imageWidth - longestRun, fewer than longestRun
               // pixels remain, so no later run in this row can even match the record and the row
               // is abandoned.
               if (col > this.imageWidth - longestRun) {
                  break;
               }
            }
         }
      }

      longestRun = 0;
      short lowerRow;

      // longest light run below the split row
      for(short nextRow = (short)this.imageHeight; (lowerRow = (short)(nextRow - 1)) > splitRow; nextRow = lowerRow) {
         // Rows from the bottom up to just below splitRow. The same run search sets edges[1],
         // whose row becomes the bottom edge.
         short run = 0;

         for(short col = 0; col < this.imageWidth; ++col) {
            if (this.binaryMap[lowerRow][col] == 255) {
               if (run == 0) {
                  runStart.y = lowerRow;
                  runStart.x = col;
               }

               if (++run >= longestRun) {
                  edges[1].y = runStart.y;
                  edges[1].x = runStart.x;
                  longestRun = run;
               }
            } else {
               run = 0;
               if (col > this.imageWidth - longestRun) {
                  break;
               }
            }
         }
      }

      longestRun = 0;

      // longest light run left of the split column
      for(short col = 0; col < splitCol; ++col) {
         // Column runs left of splitCol set edges[2], whose column becomes the left edge.
         short run = 0;

         for(short row = 0; row < this.imageHeight; ++row) {
            if (this.binaryMap[row][col] == 255) {
               if (run == 0) {
                  runStart.y = row;
                  runStart.x = col;
               }

               if (++run >= longestRun) {
                  edges[2].y = runStart.y;
                  edges[2].x = runStart.x;
                  longestRun = run;
               }
            } else {
               run = 0;
               if (row > this.imageHeight - longestRun) {
                  break;
               }
            }
         }
      }

      longestRun = 0;
      short rightCol;

      // longest light run right of the split column
      for(short nextCol = (short)this.imageWidth; (rightCol = (short)(nextCol - 1)) > splitCol; nextCol = rightCol) {
         // Columns from the right edge down to just right of splitCol, each scanned bottom to top,
         // set edges[3] for the right edge. Here the number of pixels left in the column is the
         // row index itself, hence the break when row is below longestRun.
         short run = 0;
         short row;

         for(short nextRow = (short)this.imageHeight; (row = (short)(nextRow - 1)) >= 0; nextRow = row) {
            if (this.binaryMap[row][rightCol] == 255) {
               if (run == 0) {
                  runStart.y = row;
                  runStart.x = rightCol;
               }

               if (++run >= longestRun) {
                  edges[3].y = runStart.y;
                  edges[3].x = runStart.x;
                  longestRun = run;
               }
            } else {
               run = 0;
               if (row < longestRun) {
                  break;
               }
            }
         }
      }

      // Each pair is ordered so the box is never inverted. An edge left at (0, 0) because its part
      // held no light pixel pulls that bound to 0.
      this.left = edges[2].x;
      this.right = edges[3].x;
      this.top = edges[0].y;
      this.bottom = edges[1].y;
      if (edges[2].x < edges[3].x) {
         this.left = edges[2].x;
         this.right = edges[3].x;
      } else {
         this.left = edges[3].x;
         this.right = edges[2].x;
      }

      if (edges[0].y < edges[1].y) {
         this.top = edges[0].y;
         this.bottom = edges[1].y;
      } else {
         this.top = edges[1].y;
         this.bottom = edges[0].y;
      }

   }

   /**
    * Clamps the box to the image, then finds four extreme dark pixels inside it. corners[0] comes
    * from a row scan downward, corners[1] from a row scan upward, corners[2] from a column scan to
    * the right and corners[3] from a column scan to the left. A corner whose scan meets no dark
    * pixel stays at (0, 0).
    */
   private void scanCorners() {
      short count = 0;
      boolean found = false;

      for(short i = 0; i < 4; ++i) {
         this.corners[i] = new ShortPoint(0, 0);
      }

      if (this.top < 0) {
         this.top = 0;
      }

      if (this.bottom >= this.imageHeight) {
         this.bottom = (short)(this.imageHeight - 1);
      }

      if (this.left < 0) {
         this.left = 0;
      }

      if (this.right >= this.imageWidth) {
         this.right = (short)(this.imageWidth - 1);
      }

      // each corner is the first dark pixel met; the scan stops after five dark pixels
      short row;
      short col;
      for(row = this.top; row <= this.bottom; ++row) {
         for(col = this.left; col <= this.right; ++col) {
            if (this.binaryMap[row][col] == 0) {
               if (count == 0) {
                  this.corners[0].y = row;
                  this.corners[0].x = col;
               }

               if (++count == 5) {
                  found = true;
                  break;
               }
            }
         }

         if (found) {
            break;
         }
      }

      found = false;
      count = 0;

      for(row = this.bottom; row >= this.top; --row) {
         for(col = this.left; col <= this.right; ++col) {
            if (this.binaryMap[row][col] == 0) {
               if (count == 0) {
                  this.corners[1].y = row;
                  this.corners[1].x = col;
               }

               if (++count == 5) {
                  found = true;
                  break;
               }
            }
         }

         if (found) {
            break;
         }
      }

      found = false;
      count = 0;

      for(col = this.left; col <= this.right; ++col) {
         for(row = this.top; row <= this.bottom; ++row) {
            if (this.binaryMap[row][col] == 0) {
               if (count == 0) {
                  this.corners[2].y = row;
                  this.corners[2].x = col;
               }

               if (++count == 5) {
                  found = true;
                  break;
               }
            }
         }

         if (found) {
            break;
         }
      }

      found = false;
      count = 0;

      for(col = this.right; col >= this.left; --col) {
         for(row = this.top; row <= this.bottom; ++row) {
            if (this.binaryMap[row][col] == 0) {
               if (count == 0) {
                  this.corners[3].y = row;
                  this.corners[3].x = col;
               }

               if (++count == 5) {
                  found = true;
                  break;
               }
            }
         }

         if (found) {
            break;
         }
      }

   }

   /**
    * Estimates four corner points of the region whose map pixels equal value, inside the current
    * box, by a diagonal and an axis method, and keeps the better set. quad receives either
    * diagonal points ordered top-left, top-right, bottom-left, bottom-right or axis points ordered
    * top, right, left, bottom. In both orders 0 is opposite 3 and 1 is opposite 2.
    */
   private void estimateCorners(short value, ShortPoint[] quad) {
      short hitRow = 0;
      short hitCol = 0;
      short height = (short)(this.bottom - this.top);
      short width = (short)(this.right - this.left);
      ShortPoint other = new ShortPoint(0, 0);
      ShortPoint[] diagonal = new ShortPoint[4];
      ShortPoint[] axis = new ShortPoint[4];

      for(short i = 0; i < 4; ++i) {
         diagonal[i] = new ShortPoint(0, 0);
         axis[i] = new ShortPoint(0, 0);
         quad[i] = new ShortPoint(0, 0);
      }

      // Diagonals are tried only up to the shorter box side, so every probed pixel stays inside
      // the box. A corner whose diagonals all miss keeps (0, 0).
      short span = height < width ? height : width;
      short diag;
      short k;
      short row;
      short col;
      short sweep;
      boolean foundFirst = false;
      boolean foundLast = false;
      other.x = 0;
      other.y = 0;

      // top-left: walk anti-diagonals outward, average both ends of the first hit line
      for(diag = 0; diag < span; ++diag) {
         for(k = 0; k <= diag; ++k) {
            row = (short)(k + this.top);
            col = (short)(diag - k + this.left);
            if (this.binaryMap[row][col] == value) {
               // quad[0] only holds the first hit here; the final loop overwrites every quad
               // entry.
               quad[0].y = row;
               quad[0].x = col;
               foundFirst = true;
               break;
            }
         }

         // Example: on diagonal 3 the scan from the upper end first hits (top+1, left+2) and the
         // scan from the lower end first hits (top+2, left+1). Integer halving places the corner
         // at (top+1, left+1).
         if (foundFirst) {
            for(k = 0; k <= diag; ++k) {
               row = (short)(diag - k + this.top);
               col = (short)(k + this.left);
               if (this.binaryMap[row][col] == value) {
                  other.y = row;
                  other.x = col;
                  foundLast = true;
                  break;
               }
            }

            if (foundLast) {
               diagonal[0].y = (short)((quad[0].y + other.y) / 2);
               diagonal[0].x = (short)((quad[0].x + other.x) / 2);
               break;
            }
         }
      }

      foundFirst = false;
      foundLast = false;
      other.x = 0;
      other.y = 0;

      // top-right
      for(diag = 0; diag < span; ++diag) {
         for(k = 0; k <= diag; ++k) {
            row = (short)(k + this.top);
            col = (short)(this.right - (diag - k));
            if (this.binaryMap[row][col] == value) {
               quad[1].y = row;
               quad[1].x = col;
               foundFirst = true;
               break;
            }
         }

         if (foundFirst) {
            for(k = 0; k <= diag; ++k) {
               row = (short)(diag - k + this.top);
               col = (short)(this.right - k);
               if (this.binaryMap[row][col] == value) {
                  other.y = row;
                  other.x = col;
                  foundLast = true;
                  break;
               }
            }

            if (foundLast) {
               diagonal[1].y = (short)((quad[1].y + other.y) / 2);
               diagonal[1].x = (short)((quad[1].x + other.x) / 2);
               break;
            }
         }
      }

      foundFirst = false;
      foundLast = false;
      other.x = 0;
      other.y = 0;

      // bottom-left
      for(diag = 0; diag < span; ++diag) {
         for(k = 0; k <= diag; ++k) {
            row = (short)(this.bottom - k);
            col = (short)(diag - k + this.left);
            if (this.binaryMap[row][col] == value) {
               quad[2].y = row;
               quad[2].x = col;
               foundFirst = true;
               break;
            }
         }

         if (foundFirst) {
            for(k = 0; k <= diag; ++k) {
               row = (short)(this.bottom - (diag - k));
               col = (short)(k + this.left);
               if (this.binaryMap[row][col] == value) {
                  other.y = row;
                  other.x = col;
                  foundLast = true;
                  break;
               }
            }

            if (foundLast) {
               diagonal[2].y = (short)((quad[2].y + other.y) / 2);
               diagonal[2].x = (short)((quad[2].x + other.x) / 2);
               break;
            }
         }
      }

      foundFirst = false;
      foundLast = false;
      other.x = 0;
      other.y = 0;

      // bottom-right
      for(diag = 0; diag < span; ++diag) {
         for(k = 0; k <= diag; ++k) {
            row = (short)(this.bottom - k);
            col = (short)(this.right - (diag - k));
            if (this.binaryMap[row][col] == value) {
               quad[3].y = row;
               quad[3].x = col;
               foundFirst = true;
               break;
            }
         }

         if (foundFirst) {
            for(k = 0; k <= diag; ++k) {
               row = (short)(this.bottom - (diag - k));
               col = (short)(this.right - k);
               if (this.binaryMap[row][col] == value) {
                  other.y = row;
                  other.x = col;
                  foundLast = true;
                  break;
               }
            }

            if (foundLast) {
               diagonal[3].y = (short)((quad[3].y + other.y) / 2);
               diagonal[3].x = (short)((quad[3].x + other.x) / 2);
               break;
            }
         }
      }

      // axis scans: first line holding the value, midpoint of its outermost hits
      boolean found = false;

      // Only the upper half of the box is searched, so a region confined to the lower half leaves
      // axis[0] at (0, 0).
      for(row = this.top; row < this.top + height / 2; ++row) {
         for(col = this.left; col <= this.right; ++col) {
            if (this.binaryMap[row][col] == value) {
               hitRow = row;
               hitCol = col;
               found = true;
               break;
            }
         }

         if (found) {
            for(sweep = this.right; sweep >= this.left; --sweep) {
               if (this.binaryMap[hitRow][sweep] == value) {
                  axis[0].y = hitRow;
                  axis[0].x = (short)((hitCol + sweep) / 2);
                  break;
               }
            }
            break;
         }
      }

      found = false;

      // The lower half, scanned upward, fills axis[3].
      for(row = this.bottom; row > this.bottom - height / 2; --row) {
         for(col = this.left; col <= this.right; ++col) {
            if (this.binaryMap[row][col] == value) {
               hitRow = row;
               hitCol = col;
               found = true;
               break;
            }
         }

         if (found) {
            for(sweep = this.right; sweep >= this.left; --sweep) {
               if (this.binaryMap[hitRow][sweep] == value) {
                  axis[3].y = hitRow;
                  axis[3].x = (short)((hitCol + sweep) / 2);
                  break;
               }
            }
            break;
         }
      }

      found = false;

      // The left half of the columns fills axis[2] and the right half fills axis[1]; for these the
      // midpoint is taken vertically along the hit column.
      for(col = this.left; col < this.left + width / 2; ++col) {
         for(row = this.top; row <= this.bottom; ++row) {
            if (this.binaryMap[row][col] == value) {
               hitRow = row;
               hitCol = col;
               found = true;
               break;
            }
         }

         if (found) {
            for(sweep = this.bottom; sweep >= this.top; --sweep) {
               if (this.binaryMap[sweep][hitCol] == value) {
                  axis[2].y = (short)((hitRow + sweep) / 2);
                  axis[2].x = hitCol;
                  break;
               }
            }
            break;
         }
      }

      found = false;

      for(col = this.right; col > this.right - width / 2; --col) {
         for(row = this.top; row < this.bottom; ++row) {
            if (this.binaryMap[row][col] == value) {
               hitRow = row;
               hitCol = col;
               found = true;
               break;
            }
         }

         if (found) {
            for(sweep = this.bottom; sweep >= this.top; --sweep) {
               if (this.binaryMap[sweep][hitCol] == value) {
                  axis[1].y = (short)((hitRow + sweep) / 2);
                  axis[1].x = hitCol;
                  break;
               }
            }
            break;
         }
      }

      // Squared distances between opposite points: diagonalA joins top-left and bottom-right,
      // diagonalB top-right and bottom-left, axisA top and bottom, and axisB right and left.
      int diagonalA = Math.abs(diagonal[0].x - diagonal[3].x) * Math.abs(diagonal[0].x - diagonal[3].x) + Math.abs(diagonal[0].y - diagonal[3].y) * Math.abs(diagonal[0].y - diagonal[3].y);
      int diagonalB = Math.abs(diagonal[1].x - diagonal[2].x) * Math.abs(diagonal[1].x - diagonal[2].x) + Math.abs(diagonal[1].y - diagonal[2].y) * Math.abs(diagonal[1].y - diagonal[2].y);
      int axisA = Math.abs(axis[0].x - axis[3].x) * Math.abs(axis[0].x - axis[3].x) + Math.abs(axis[0].y - axis[3].y) * Math.abs(axis[0].y - axis[3].y);
      int axisB = Math.abs(axis[1].x - axis[2].x) * Math.abs(axis[1].x - axis[2].x) + Math.abs(axis[1].y - axis[2].y) * Math.abs(axis[1].y - axis[2].y);
      short i;
      // Keeps the set whose shorter span is longer, and the axis set on a tie. Example: diagonal
      // spans 5000 and 5200 against axis spans 4900 and 6000 keep the diagonals, because 5000 is
      // more than 4900.
      if (Math.min(diagonalA, diagonalB) > Math.min(axisA, axisB)) {
         for(i = 0; i < 4; ++i) {
            quad[i] = diagonal[i];
         }
      } else {
         for(i = 0; i < 4; ++i) {
            quad[i] = axis[i];
         }
      }

   }

   /**
    * Traces the region under each seed corner with its own label, 50, 100, 150 or 200, and keeps
    * the traced box with the highest score. Seeds 1 to 3 are traced only while their pixel is
    * still 0, so a seed that an earlier trace already walked is not traced twice. The winning box
    * replaces left, right, top and bottom, and its label is returned so that estimateCorners can
    * search for it.
    */
   private short pickCandidate() {
      short bestScore = 0;
      short best = 0;
      ShortSeptet[] boxes = new ShortSeptet[4];

      short i;
      for(i = 0; i < 4; ++i) {
         boxes[i] = new ShortSeptet(0, 0, 0, 0, 0, 0, 0);
      }

      this.traceEdge(boxes[0], this.corners[0], (short)50);
      short row = this.corners[1].y;
      short col = this.corners[1].x;
      if (this.binaryMap[row][col] == 0) {
         this.traceEdge(boxes[1], this.corners[1], (short)100);
      }

      row = this.corners[2].y;
      col = this.corners[2].x;
      if (this.binaryMap[row][col] == 0) {
         this.traceEdge(boxes[2], this.corners[2], (short)150);
      }

      row = this.corners[3].y;
      col = this.corners[3].x;
      if (this.binaryMap[row][col] == 0) {
         this.traceEdge(boxes[3], this.corners[3], (short)200);
      }

      // With a strict comparison from a best score of 0, ties go to the earlier seed, and when no
      // box scored, seed 0's box and label 50 are used.
      for(i = 0; i < 4; ++i) {
         if (bestScore < boxes[i].score) {
            bestScore = boxes[i].score;
            best = i;
         }
      }

      this.left = boxes[best].left;
      this.right = boxes[best].right;
      this.top = boxes[best].top;
      this.bottom = boxes[best].bottom;
      return boxes[best].label;
   }

   /**
    * Measures how far each quad departs from a rectangle by comparing the horizontal spans of
    * points 0 to 1 and 2 to 3, and the vertical spans of points 0 to 2 and 1 to 3. It returns
    * true, choosing first, when second is too small or when first's worst difference is strictly
    * smaller. Second counts as too small when its first three spans include one of 10 or less, or
    * its last span is 0. Example: first with widths 50 and 48 and heights 52 and 50 has a worst
    * difference of 2. Second with widths 60 and 40 has 20, so first wins.
    */
   private static boolean isBetter(ShortPoint[] first, ShortPoint[] second) {
      short[] firstWidths = new short[2];
      short[] secondWidths = new short[2];
      short[] firstHeights = new short[2];
      short[] secondHeights = new short[2];
      short[] skews = new short[4];

      for(short i = 0; i < 2; ++i) {
         firstWidths[i] = (short)Math.abs(first[2 * i + 1].x - first[2 * i].x);
         secondWidths[i] = (short)Math.abs(second[2 * i + 1].x - second[2 * i].x);
         firstHeights[i] = (short)Math.abs(first[i + 2].y - first[i].y);
         secondHeights[i] = (short)Math.abs(second[i + 2].y - second[i].y);
      }

      skews[0] = (short)Math.abs(firstWidths[0] - firstWidths[1]);
      skews[1] = (short)Math.abs(firstHeights[0] - firstHeights[1]);
      skews[2] = (short)Math.abs(secondWidths[0] - secondWidths[1]);
      skews[3] = (short)Math.abs(secondHeights[0] - secondHeights[1]);
      if (secondWidths[0] > 10 && secondHeights[0] > 10 && secondWidths[1] > 10 && secondHeights[1] > 0) {
         return Math.max(skews[0], skews[1]) < Math.max(skews[2], skews[3]);
      } else {
         return true;
      }
   }

   /**
    * Sets the box to the smallest and largest x and y of the four corners. A value cannot be both
    * below the running minimum and above the running maximum, so testing the maximum only when the
    * minimum test fails still finds both.
    */
   private void computeBounds() {
      short maxX = this.corners[0].x;
      short minX = this.corners[0].x;
      short maxY = this.corners[0].y;
      short minY = this.corners[0].y;

      for(short i = 1; i < 4; ++i) {
         if (minX > this.corners[i].x) {
            minX = this.corners[i].x;
         } else if (maxX < this.corners[i].x) {
            maxX = this.corners[i].x;
         }

         if (minY > this.corners[i].y) {
            minY = this.corners[i].y;
         } else if (maxY < this.corners[i].y) {
            maxY = this.corners[i].y;
         }
      }

      this.left = minX;
      this.right = maxX;
      this.top = minY;
      this.bottom = maxY;
   }

   /**
    * Checks the quad's shape and, when it passes, lays out a 5x5 grid of sample points. It returns
    * 0 on success, 1 when isSquareEnough fails, 2 when the top and bottom sides differ too much, 3
    * for the left and right sides, and 4 when the longest side is too long for the shortest. The
    * inward pull of the corners persists for every later step.
    */
   private short validateQuad() {
      short sampleIndex = 0;
      short crossX = 0;
      // The limit is on the ratio of squared lengths in ten-thousandths. 7744 is 88 squared, so
      // the shorter side must be at least 88 percent of the longer. Sides longer than 50 px,
      // squared above 2500, get the slightly looser limit 7728.
      int ratioLimit = 7744;
      int[] slopes = new int[]{0, 0, 0, 0};
      int[] intercepts = new int[]{0, 0, 0, 0};
      int columnSlope = 0;
      int columnIntercept = 0;
      ShortPoint[] gridLine = new ShortPoint[4];

      for(short i = 0; i < 4; ++i) {
         gridLine[i] = new ShortPoint(0, 0);
      }

      // Signed spans taken before the corners are pulled in; the grid below splits them into
      // tenths.
      short topWidth = (short)(this.corners[1].x - this.corners[0].x);
      short bottomWidth = (short)(this.corners[3].x - this.corners[2].x);
      short leftHeight = (short)(this.corners[2].y - this.corners[0].y);
      short rightHeight = (short)(this.corners[3].y - this.corners[1].y);
      // pull every corner one pixel inward
      ++this.corners[0].x;
      ++this.corners[0].y;
      --this.corners[1].x;
      ++this.corners[1].y;
      ++this.corners[2].x;
      --this.corners[2].y;
      --this.corners[3].x;
      --this.corners[3].y;
      // Returns 1 when, after the pull, a side is under 21 px or a diagonal is shorter than the
      // longest side.
      if (!this.isSquareEnough()) {
         return 1;
      }

      // Squared side lengths. isSquareEnough has just required each to be at least 441, so none of
      // the divisions below divides by zero.
      int topSide = (this.corners[1].x - this.corners[0].x) * (this.corners[1].x - this.corners[0].x) + (this.corners[1].y - this.corners[0].y) * (this.corners[1].y - this.corners[0].y);
      int leftSide = (this.corners[2].x - this.corners[0].x) * (this.corners[2].x - this.corners[0].x) + (this.corners[2].y - this.corners[0].y) * (this.corners[2].y - this.corners[0].y);
      int bottomSide = (this.corners[2].x - this.corners[3].x) * (this.corners[2].x - this.corners[3].x) + (this.corners[2].y - this.corners[3].y) * (this.corners[2].y - this.corners[3].y);
      int rightSide = (this.corners[1].x - this.corners[3].x) * (this.corners[1].x - this.corners[3].x) + (this.corners[1].y - this.corners[3].y) * (this.corners[1].y - this.corners[3].y);
      int ratio;
      // Example: squared sides 10000 and 12100, that is 100 and 110 px, give 10000 * 10000 / 12100
      // = 8264. That is above the 7728 limit, so the pair passes.
      if (topSide < bottomSide) {
         ratio = topSide * 10000 / bottomSide;
      } else {
         ratio = bottomSide * 10000 / topSide;
      }

      if (Math.max(topSide, bottomSide) > 2500) {
         ratioLimit -= 16;
      }

      if (ratio < ratioLimit) {
         return 2;
      }

      if (leftSide < rightSide) {
         ratio = leftSide * 10000 / rightSide;
      } else {
         ratio = rightSide * 10000 / leftSide;
      }

      ratioLimit = 7744;
      if (Math.max(leftSide, rightSide) > 2500) {
         ratioLimit -= 16;
      }

      if (ratio < ratioLimit) {
         return 3;
      }

      // The longest squared side over the shortest, in ten-thousandths; a value above 20000 means
      // the longest side exceeds about 1.41 times the shortest.
      if (Math.max(Math.max(topSide, bottomSide), Math.max(leftSide, rightSide)) * 10000 / Math.min(Math.min(topSide, bottomSide), Math.min(leftSide, rightSide)) > 20000) {
         return 4;
      }

      this.gridWidth = 5;
      this.gridHeight = 5;
      this.gridSize = (short)(this.gridWidth * this.gridHeight);
      // Side lines in fixed point scaled by 10000, so that y * 10000 = slope * x + intercept.
      // slopes[0] is the top side 0 to 1, slopes[1] the bottom side 2 to 3, slopes[2] the left
      // side 0 to 2 and slopes[3] the right side 1 to 3.
      slopes[0] = slope(this.corners[0].x, this.corners[0].y, this.corners[1].x, this.corners[1].y);
      intercepts[0] = intercept(this.corners[0].x, this.corners[0].y, this.corners[1].x, this.corners[1].y);
      slopes[1] = slope(this.corners[2].x, this.corners[2].y, this.corners[3].x, this.corners[3].y);
      intercepts[1] = intercept(this.corners[2].x, this.corners[2].y, this.corners[3].x, this.corners[3].y);
      // A vertical left or right side keeps slope 0, and the row loop then uses the corner's x
      // directly.
      if (this.corners[0].x != this.corners[2].x) {
         slopes[2] = slope(this.corners[0].x, this.corners[0].y, this.corners[2].x, this.corners[2].y);
         intercepts[2] = intercept(this.corners[0].x, this.corners[0].y, this.corners[2].x, this.corners[2].y);
      }

      if (this.corners[3].x != this.corners[1].x) {
         slopes[3] = slope(this.corners[1].x, this.corners[1].y, this.corners[3].x, this.corners[3].y);
         intercepts[3] = intercept(this.corners[1].x, this.corners[1].y, this.corners[3].x, this.corners[3].y);
      }

      // sample points are the crossings of lines joining evenly spaced points on opposite sides
      for(short gridRow = 0; gridRow < this.gridHeight; ++gridRow) {
         // The left-side point for grid row r lies (2r + 1) / 10 of leftHeight below corner 0, at
         // the centre of that row's band. Example: a leftHeight of 100 gives offsets 10, 30, 50,
         // 70 and 90. The * 2 + 1) / 2 step returns the same value for a nonnegative quotient.
         gridLine[2].y = (short)(this.corners[0].y + ((2 * gridRow + 1) * leftHeight / (2 * this.gridHeight) * 2 + 1) / 2);
         gridLine[3].y = (short)(this.corners[1].y + ((2 * gridRow + 1) * rightHeight / (2 * this.gridHeight) * 2 + 1) / 2);
         // The x on the left side comes from solving the side's line for the known y. When the
         // side is vertical or steeper than 1000 to 1, corner 0's x is used instead.
         if (this.corners[0].x != this.corners[2].x && Math.abs(slopes[2] / 10000) <= 1000) {
            gridLine[2].x = (short)(((gridLine[2].y * 10000 - intercepts[2]) / slopes[2] * 2 + 1) / 2);
         } else {
            gridLine[2].x = this.corners[0].x;
         }

         if (this.corners[1].x != this.corners[3].x && Math.abs(slopes[3] / 10000) <= 1000) {
            gridLine[3].x = (short)(((gridLine[3].y * 10000 - intercepts[3]) / slopes[3] * 2 + 1) / 2);
         } else {
            gridLine[3].x = this.corners[1].x;
         }

         for(short gridCol = 0; gridCol < this.gridWidth; ++gridCol) {
            // The top and bottom points for column c lie (2c + 1) / 10 of the way along their
            // sides. Their y values come from the top and bottom line equations, divided back by
            // 10000.
            gridLine[0].x = (short)(this.corners[0].x + ((2 * gridCol + 1) * topWidth / (2 * this.gridWidth) * 2 + 1) / 2);
            gridLine[1].x = (short)(this.corners[2].x + ((2 * gridCol + 1) * bottomWidth / (2 * this.gridWidth) * 2 + 1) / 2);
            gridLine[0].y = (short)(((gridLine[0].x * slopes[0] + intercepts[0]) * 2 + 1) / 2 / 10000);
            gridLine[1].y = (short)(((gridLine[1].x * slopes[1] + intercepts[1]) * 2 + 1) / 2 / 10000);
            // The column line joins the top and bottom points; when both share an x, the line is
            // vertical and that x is the crossing.
            if (gridLine[0].x == gridLine[1].x) {
               crossX = gridLine[0].x;
            } else {
               columnSlope = slope(gridLine[0].x, gridLine[0].y, gridLine[1].x, gridLine[1].y);
               columnIntercept = intercept(gridLine[0].x, gridLine[0].y, gridLine[1].x, gridLine[1].y);
            }

            int rowSlope = slope(gridLine[2].x, gridLine[2].y, gridLine[3].x, gridLine[3].y);
            int rowIntercept = intercept(gridLine[2].x, gridLine[2].y, gridLine[3].x, gridLine[3].y);
            if (gridLine[0].x != gridLine[1].x) {
               // Intersection of the row and column lines. Both lines carry the same 10000 scale,
               // so it cancels here and crossY divides it back out. Example: a column through (50,
               // 0) and (52, 100) has slope 500000 and intercept -25000000, and a row at y = 20
               // has slope 0 and intercept 200000. They give crossX = 25200000 / 500000 = 50 and
               // crossY = 20.
               crossX = (short)((rowIntercept - columnIntercept) / (columnSlope - rowSlope));
            }

            short crossY = (short)((rowSlope * crossX + rowIntercept) / 10000);
            // Points are clamped to at least 3 px from the top and left edges and to at most width
            // - 3 and height - 3 on the other sides.
            if (crossX < 3) {
               crossX = 3;
            }

            if (crossY < 3) {
               crossY = 3;
            }

            if (crossX > this.imageWidth - 3) {
               crossX = (short)(this.imageWidth - 3);
            }

            if (crossY > this.imageHeight - 3) {
               crossY = (short)(this.imageHeight - 3);
            }

            // Points are stored row-major at index gridRow * 5 + gridCol, the same order that
            // cellCodes uses.
            this.samplePoints[sampleIndex] = new ShortPoint(crossX, crossY);
            ++sampleIndex;
         }
      }

      return 0;
   }

   /**
    * Samples colours around every grid point, then runs the classifiers. The neighbourhood shrinks
    * with the grid spacing. A spacing of 5 px or more gets a 44-entry pattern reaching 3 px from
    * the point, 4 px a 19-entry diamond, 2 or 3 px a 6-entry cross, and less than 2 px the point
    * alone. Some pixels repeat within a pattern, the point itself most often, which weights them
    * in later averages and votes.
    */
   private boolean buildSamples() {
      // The shape test is repeated on the corners as validateQuad left them, pulled in.
      if (!this.isSquareEnough()) {
         return false;
      } else {
         short spacing;
         if (this.gridWidth >= this.gridHeight) {
            // Spacing is a third of the box extent per grid step, taking the smaller of the two
            // axes. Example: a 120 by 96 box with a 5x5 grid gives 120 / 3 / 4 = 10 and 96 / 3 / 4
            // = 8, so spacing 8 and the 44-entry pattern.
            spacing = (short)((this.right - this.left) / 3 / (this.gridWidth - 1));
            if (spacing > (short)((this.bottom - this.top) / 3 / (this.gridHeight - 1))) {
               spacing = (short)((this.bottom - this.top) / 3 / (this.gridHeight - 1));
            }
         } else {
            spacing = (short)((this.right - this.left) / 3 / (this.gridHeight - 1));
            if (spacing > (short)((this.bottom - this.top) / 3 / (this.gridWidth - 1))) {
               spacing = (short)((this.bottom - this.top) / 3 / (this.gridWidth - 1));
            }
         }

         for(int cell = 0; cell < this.gridSize; ++cell) {
            short row = this.samplePoints[cell].y;
            short col = this.samplePoints[cell].x;
            if (spacing >= 5) {
               this.sampleColors[cell][0] = this.samplePixel(row - 1, col);
               this.sampleColors[cell][1] = this.samplePixel(row, col - 1);
               this.sampleColors[cell][2] = this.samplePixel(row, col);
               this.sampleColors[cell][3] = this.samplePixel(row, col + 1);
               this.sampleColors[cell][4] = this.samplePixel(row + 1, col);
               this.sampleColors[cell][5] = this.samplePixel(row + 1, col + 1);
               this.sampleColors[cell][6] = this.samplePixel(row + 1, col - 1);
               this.sampleColors[cell][7] = this.samplePixel(row - 1, col + 1);
               this.sampleColors[cell][8] = this.samplePixel(row - 1, col - 1);
               this.sampleColors[cell][9] = this.samplePixel(row + 2, col - 1);
               this.sampleColors[cell][10] = this.samplePixel(row + 2, col);
               this.sampleColors[cell][11] = this.samplePixel(row + 2, col + 1);
               this.sampleColors[cell][12] = this.samplePixel(row - 2, col - 1);
               this.sampleColors[cell][13] = this.samplePixel(row - 2, col);
               this.sampleColors[cell][14] = this.samplePixel(row - 2, col + 1);
               this.sampleColors[cell][15] = this.samplePixel(row - 1, col - 2);
               this.sampleColors[cell][16] = this.samplePixel(row, col - 2);
               this.sampleColors[cell][17] = this.samplePixel(row + 1, col - 2);
               this.sampleColors[cell][18] = this.samplePixel(row - 1, col + 2);
               this.sampleColors[cell][19] = this.samplePixel(row, col + 2);
               this.sampleColors[cell][20] = this.samplePixel(row + 1, col + 2);
               this.sampleColors[cell][21] = this.samplePixel(row, col + 3);
               this.sampleColors[cell][22] = this.samplePixel(row, col - 3);
               this.sampleColors[cell][23] = this.samplePixel(row + 3, col);
               this.sampleColors[cell][24] = this.samplePixel(row - 3, col);
               this.sampleColors[cell][25] = this.samplePixel(row - 2, col);
               this.sampleColors[cell][26] = this.samplePixel(row - 1, col - 1);
               this.sampleColors[cell][27] = this.samplePixel(row - 1, col);
               this.sampleColors[cell][28] = this.samplePixel(row - 1, col + 1);
               this.sampleColors[cell][29] = this.samplePixel(row, col - 2);
               this.sampleColors[cell][30] = this.samplePixel(row, col - 1);
               this.sampleColors[cell][31] = this.samplePixel(row, col);
               this.sampleColors[cell][32] = this.samplePixel(row, col + 1);
               this.sampleColors[cell][33] = this.samplePixel(row, col + 2);
               this.sampleColors[cell][34] = this.samplePixel(row + 1, col - 1);
               this.sampleColors[cell][35] = this.samplePixel(row + 1, col);
               this.sampleColors[cell][36] = this.samplePixel(row + 1, col + 1);
               this.sampleColors[cell][37] = this.samplePixel(row + 2, col);
               this.sampleColors[cell][38] = this.samplePixel(row - 1, col);
               this.sampleColors[cell][39] = this.samplePixel(row, col - 1);
               this.sampleColors[cell][40] = this.samplePixel(row, col);
               this.sampleColors[cell][41] = this.samplePixel(row, col + 1);
               this.sampleColors[cell][42] = this.samplePixel(row + 1, col);
               this.sampleColors[cell][43] = this.samplePixel(row, col);
               // sampleCount is set for every cell, but the branch depends only on spacing, which
               // is fixed for the call, so all cells share one count.
               this.sampleCount = 44;
            } else if (spacing > 3) {
               this.sampleColors[cell][0] = this.samplePixel(row - 2, col);
               this.sampleColors[cell][1] = this.samplePixel(row - 1, col - 1);
               this.sampleColors[cell][2] = this.samplePixel(row - 1, col);
               this.sampleColors[cell][3] = this.samplePixel(row - 1, col + 1);
               this.sampleColors[cell][4] = this.samplePixel(row, col - 2);
               this.sampleColors[cell][5] = this.samplePixel(row, col - 1);
               this.sampleColors[cell][6] = this.samplePixel(row, col);
               this.sampleColors[cell][7] = this.samplePixel(row, col + 1);
               this.sampleColors[cell][8] = this.samplePixel(row, col + 2);
               this.sampleColors[cell][9] = this.samplePixel(row + 1, col - 1);
               this.sampleColors[cell][10] = this.samplePixel(row + 1, col);
               this.sampleColors[cell][11] = this.samplePixel(row + 1, col + 1);
               this.sampleColors[cell][12] = this.samplePixel(row + 2, col);
               this.sampleColors[cell][13] = this.samplePixel(row, col);
               this.sampleColors[cell][14] = this.samplePixel(row - 1, col);
               this.sampleColors[cell][15] = this.samplePixel(row, col - 1);
               this.sampleColors[cell][16] = this.samplePixel(row, col);
               this.sampleColors[cell][17] = this.samplePixel(row, col + 1);
               this.sampleColors[cell][18] = this.samplePixel(row + 1, col);
               this.sampleCount = 19;
            } else if (spacing >= 2) {
               this.sampleColors[cell][0] = this.samplePixel(row - 1, col);
               this.sampleColors[cell][1] = this.samplePixel(row, col - 1);
               this.sampleColors[cell][2] = this.samplePixel(row, col);
               this.sampleColors[cell][3] = this.samplePixel(row, col + 1);
               this.sampleColors[cell][4] = this.samplePixel(row + 1, col);
               this.sampleColors[cell][5] = this.samplePixel(row, col);
               this.sampleCount = 6;
            } else {
               this.sampleColors[cell][0] = this.samplePixel(row, col);
               this.sampleCount = 1;
            }
         }

         return this.tryDecodings();
      }
   }

   /**
    * Tries four ways of turning the samples into cell codes and stops at the first that decodeGrid
    * accepts. In order these are per-pixel voting against threshold, mean colour corrected for the
    * background cast, a hue ordering with gap detection, and clustering on luminance, chroma and
    * hue.
    */
   private boolean tryDecodings() {
      if (this.tryThresholdCandidates()) {
         return true;
      } else if (this.tryAlternate()) {
         return true;
      } else if (this.tryHueDecode()) {
         return true;
      } else {
         return this.tryHueClusters();
      }
   }

   /**
    * Validates cellCodes and, on success, appends the data cells to bits. The rows' XOR values
    * must all equal one value p, except one edge row, the first or the last, whose XOR is p ^ 3.
    * Columns must follow the same rule with the same p, and the odd row and column mark the
    * orientation corner. It returns 0 on success and 1 to 6 for the check that failed, and it
    * changes bits only when it returns 0.
    */
   private short decodeGrid() {
      short[] parity = new short[3];
      short offset = 0;

      // XOR parity of every row: first, second and last differ by 3 at the orientation corner
      short line;
      for(line = 0; line < this.gridHeight; ++line) {
         short acc = this.cellCodes[offset];

         for(short k = 1; k < this.gridWidth - 1; ++k) {
            acc ^= this.cellCodes[offset + k];
         }

         short rowParity = (short)(acc ^ this.cellCodes[offset + this.gridWidth - 1]);
         if (line == 0) {
            parity[0] = rowParity;
         } else if (line == 1) {
            parity[1] = rowParity;
         } else if (line == this.gridHeight - 1) {
            parity[2] = rowParity;
         } else if (rowParity != parity[1]) {
            return 1;
         }

         offset += this.gridWidth;
      }

      short cornerRow;
      // Example: row XORs 1, 1, 1, 1 and 2 leave parity at 1, 1 and 2. Since 3 ^ 2 is 1, the
      // corner row is the last one.
      if (parity[1] == (3 ^ parity[2]) && parity[1] == parity[0]) {
         cornerRow = (short)(this.gridHeight - 1);
      } else {
         if (parity[1] != (3 ^ parity[0]) || parity[1] != parity[2]) {
            return 2;
         }

         cornerRow = 0;
      }

      short rowCode = parity[1];

      for(line = 0; line < this.gridWidth; ++line) {
         short acc = this.cellCodes[line];

         for(short k = 1; k < this.gridHeight - 1; ++k) {
            acc ^= this.cellCodes[line + this.gridWidth * k];
         }

         short columnParity = (short)(acc ^ this.cellCodes[line + this.gridWidth * (this.gridHeight - 1)]);
         if (line == 0) {
            parity[0] = columnParity;
         } else if (line == 1) {
            parity[1] = columnParity;
         } else if (line == this.gridWidth - 1) {
            parity[2] = columnParity;
         } else if (columnParity != parity[1]) {
            return 3;
         }
      }

      short cornerCol;
      if (parity[1] == (3 ^ parity[2]) && parity[1] == parity[0]) {
         cornerCol = (short)(this.gridWidth - 1);
      } else {
         if (parity[1] != (3 ^ parity[0]) || parity[1] != parity[2]) {
            return 4;
         }

         cornerCol = 0;
      }

      short columnCode = parity[1];
      // Rows and columns must agree on p, which becomes phase.
      if (rowCode != columnCode) {
         return 5;
      } else {
         this.phase = columnCode;
         // For a 5x5 grid the corner position cornerRow * 10 + cornerCol is 0, 4, 40 or 44, which
         // maps to orientations 0 to 3.
         short orientation = (short)(cornerRow * 10 + cornerCol);
         if (orientation == 0) {
            orientation = 0;
         } else if (orientation == this.gridWidth - 1) {
            orientation = 1;
         } else if (orientation == (this.gridHeight - 1) * 10) {
            orientation = 2;
         } else if (orientation == (this.gridHeight - 1) * 10 + (this.gridWidth - 1)) {
            orientation = 3;
         }

         short start;
         short outer;
         short inner;
         // Each case reads the 4x4 cells outside the corner's row and column. It starts at the
         // grid corner opposite the marked one and ends on the cell diagonally next to it, so a
         // marker rotated by any quarter turn yields the same bits. Example with the corner at the
         // bottom right: cells 0 to 3, 5 to 8, 10 to 13, then 15 to 18.
         switch(orientation) {
         case 0:
            start = (short)(this.gridHeight * this.gridWidth - 1);

            for(outer = 0; outer < this.gridHeight - 1; ++outer) {
               for(inner = 0; inner < this.gridWidth - 1; ++inner) {
                  // Shifting by two before adding keeps each cell's code in its own bit pair; the
                  // 16 data cells fill 32 bits.
                  this.bits <<= 2;
                  this.bits += this.cellCodes[start - inner];
               }

               start -= this.gridWidth;
            }

            return 0;
         case 1:
            start = (short)(this.gridWidth * (this.gridHeight - 1));

            for(outer = 0; outer < this.gridWidth - 1; ++outer) {
               for(inner = 0; inner < this.gridHeight - 1; ++inner) {
                  this.bits <<= 2;
                  this.bits += this.cellCodes[start - this.gridWidth * inner];
               }

               ++start;
            }

            return 0;
         case 2:
            start = (short)(this.gridWidth - 1);

            for(outer = 0; outer < this.gridWidth - 1; ++outer) {
               for(inner = 0; inner < this.gridHeight - 1; ++inner) {
                  this.bits <<= 2;
                  this.bits += this.cellCodes[start + this.gridWidth * inner];
               }

               --start;
            }

            return 0;
         case 3:
            start = 0;

            for(outer = 0; outer < this.gridHeight - 1; ++outer) {
               for(inner = 0; inner < this.gridWidth - 1; ++inner) {
                  this.bits <<= 2;
                  this.bits += this.cellCodes[start + inner];
               }

               start += this.gridWidth;
            }

            return 0;
         default:
            return 6;
         }
      }
   }

   /**
    * Returns the slope in fixed point, dy / dx times 10000, truncated toward zero; a vertical
    * line, where x1 equals x2, returns 0. Example: (0, 0) to (100, 50) gives 5000.
    */
   private static int slope(short x1, short y1, short x2, short y2) {
      return x1 == x2 ? 0 : 10000 * (y2 - y1) / (x2 - x1);
   }

   /**
    * Returns the intercept that matches slope, so that y * 10000 = slope * x + intercept holds on
    * the line; a vertical line returns 0. Example: (10, 20) to (110, 70) has slope 5000 and
    * intercept 200000 - 50000 = 150000.
    */
   private static int intercept(short x1, short y1, short x2, short y2) {
      return x1 == x2 ? 0 : 10000 * y1 - 10000 * (y2 - y1) / (x2 - x1) * x1;
   }

   /**
    * Follows the boundary of the region that contains seed and writes label into the pixels it
    * walks. box receives the label, the step count, the clipped bounding box and the score. A
    * pixel counts as inside when its value is at most label. A later trace with a higher label
    * therefore also walks dark pixels and pixels labelled by earlier traces, and 127 pixels are
    * inside only for labels 150 and 200.
    */
   private void traceEdge(ShortSeptet box, ShortPoint seed, short label) {
      ShortVector3 start = new ShortVector3();
      ShortVector3 current = new ShortVector3();
      ShortVector3 next = new ShortVector3(0, 0);
      boolean closed = false;
      this.turnedLast = false;
      box.label = label;
      box.steps = -1;
      start.x = seed.x;
      start.y = seed.y;
      start.direction = 0;
      current.x = start.x;
      current.y = start.y;
      ShortPoint minCorner = new ShortPoint(seed.x, seed.y);
      ShortPoint maxCorner = new ShortPoint(seed.x, seed.y);
      // The start direction puts the first light 4-neighbour on the walker's left. Light above
      // gives direction 0 (east), light to the right 6 (south), light below 4 (west) and light to
      // the left 2 (north). With no light neighbour the direction stays 0.
      if (seed.y > 0 && this.binaryMap[seed.y - 1][seed.x] == 255) {
         start.direction = 0;
      } else if (seed.x < this.imageWidth && this.binaryMap[seed.y][seed.x + 1] == 255) {
         start.direction = 6;
      } else if (seed.y < this.imageHeight && this.binaryMap[seed.y + 1][seed.x] == 255) {
         start.direction = 4;
      } else if (seed.x > 0 && this.binaryMap[seed.y][seed.x - 1] == 255) {
         start.direction = 2;
      }

      current.direction = start.direction;
      // A seed on row 0 or column 0 is not traced, and box then keeps only its label and a step
      // count of -1.
      if (seed.x > 0 && seed.x < this.imageWidth && seed.y > 0 && seed.y < this.imageHeight) {
         // follow the contour, labelling it, until it closes or runs too long
         while(this.copyPoint(current, next, label)) {
            if (this.probe(current, (short)8, next, label)) {
               if (current.x < minCorner.x) {
                  minCorner.x = current.x;
               }

               if (current.x > maxCorner.x) {
                  maxCorner.x = current.x;
               }

               if (current.y < minCorner.y) {
                  minCorner.y = current.y;
               }

               if (current.y > maxCorner.y) {
                  maxCorner.y = current.y;
               }

               // The walked pixel takes the label, which is at most limit, so the walk can pass
               // over it again; later scans of the map see the label instead of 0.
               this.binaryMap[current.y][current.x] = label;
            }

            current.x = next.x;
            current.y = next.y;
            current.direction = next.direction;
            // steps counts moves; it starts at -1, so the first move brings it to 0.
            ++box.steps;
            // The contour is closed only when the walker is back at the start pixel facing the
            // start direction; reaching that pixel facing another way keeps the walk going.
            if (current.x == start.x && current.y == start.y && current.direction == start.direction) {
               closed = true;
               break;
            }

            // A walk longer than 1000 moves is cut off, its step count reset to 0 and the trace
            // treated as open.
            if (box.steps > 1000) {
               box.steps = 0;
               closed = false;
               break;
            }
         }

         // The box is kept when the trace closed around a region at least 20 px on each side in at
         // least 5 moves, or when the walk stayed open. Its bounds are clipped to the current
         // working box. Only a nearly square box, with width and height within 15 px of each
         // other, is scored, with its larger side. Example: a 60 by 55 box scores 60, while a 60
         // by 40 box gets no score.
         if (maxCorner.x - minCorner.x >= 20 && maxCorner.y - minCorner.y >= 20 && box.steps >= 5 || !closed) {
            box.left = minCorner.x > this.left && minCorner.x > 0 ? minCorner.x : this.left;
            box.right = maxCorner.x < this.right && maxCorner.x < this.imageWidth ? maxCorner.x : this.right;
            box.top = minCorner.y > this.top && minCorner.y > 0 ? minCorner.y : this.top;
            box.bottom = maxCorner.y < this.bottom && maxCorner.y < this.imageHeight ? maxCorner.y : this.bottom;
            if (Math.abs(box.right - box.left - (box.bottom - box.top)) < 15) {
               box.score = (short)Math.abs(Math.abs(box.right - box.left) > Math.abs(box.bottom - box.top) ? box.right - box.left : box.bottom - box.top);
            }
         }
      }
   }

   /**
    * Chooses the next move of the contour walk from the current pixel and direction and writes it
    * into next. It returns false, leaving next unchanged, when the current pixel is outside, which
    * ends the trace. The preferences, in order, are: step to the left neighbour and face that way;
    * step back-left facing the reverse direction, when the previous move was not such a step, the
    * pixel behind is outside and back-left is inside; step diagonally front-left keeping the
    * direction; step ahead and turn right; stay and reverse.
    */
   private boolean copyPoint(ShortVector3 current, ShortVector3 next, short limit) {
      ShortVector3 saved = new ShortVector3();
      short direction = current.direction;
      if (this.probe(current, (short)8, next, limit)) {
         if (this.probe(current, (short)2, next, limit)) {
            this.turnedLast = false;
         } else if (!this.turnedLast && !this.probe(current, (short)4, next, limit) && this.probe(current, (short)3, next, limit)) {
            next.direction = step((short)4, direction);
            this.turnedLast = true;
         } else {
            this.turnedLast = false;
            if (this.probe(current, (short)1, next, limit)) {
               // probe(0) below overwrites next, so the front-left position is saved first and
               // restored with the unchanged direction.
               setPoint(saved, next, current.direction);
               this.probe(current, (short)0, next, limit);
               setPoint(next, saved, current.direction);
            } else if (this.probe(current, (short)0, next, limit)) {
               next.direction = step((short)6, direction);
            } else {
               // At a dead end the walker stays on its pixel and turns around.
               setPoint(next, current, current.direction);
               next.direction = step((short)4, direction);
            }
         }

         return true;
      }

      return false;
   }

   // turn 8 tests the current pixel; any other turn tests the neighbour in that relative direction
   private boolean probe(ShortVector3 from, short turn, ShortVector3 target, short limit) {
      if (turn == 8) {
         if (this.binaryMap[from.y][from.x] > limit) {
            return false;
         }

         return true;
      }

      // The neighbour's direction and position are written into target before the test, so target
      // changes even when false is returned. A pixel is inside when its value is at most limit, so
      // dark pixels at 0 and any label up to limit both count.
      target.direction = step(turn, from.direction);
      moveTo(from.x, from.y, target.direction, target);
      if (this.binaryMap[target.y][target.x] > limit) {
         return false;
      }

      return true;
   }

   /**
    * Adds a relative turn of 0 to 7 to a direction, modulo 8; any other turn, including 8, leaves
    * the direction as it is. Example: turn 6 from direction 3 gives 9 % 8 = 1.
    */
   private static short step(short turn, short direction) {
      int result;
      switch(turn) {
      case 0:
         result = direction;
         break;
      case 1:
         result = (direction + 1) % 8;
         break;
      case 2:
         result = (direction + 2) % 8;
         break;
      case 3:
         result = (direction + 3) % 8;
         break;
      case 4:
         result = (direction + 4) % 8;
         break;
      case 5:
         result = (direction + 5) % 8;
         break;
      case 6:
         result = (direction + 6) % 8;
         break;
      case 7:
         result = (direction + 7) % 8;
         break;
      default:
         result = direction;
      }

      return (short)result;
   }

   private static void setPoint(ShortVector3 target, ShortVector3 source, short direction) {
      target.x = source.x;
      target.y = source.y;
      target.direction = direction;
   }

   /**
    * Moves one pixel in a direction, with y growing downward: 0 east, 1 north-east, 2 north, 3
    * north-west, 4 west, 5 south-west, 6 south, 7 south-east. Any other direction leaves target
    * unchanged.
    */
   private static void moveTo(short x, short y, short direction, ShortVector3 target) {
      switch(direction) {
      case 0:
         target.x = (short)(x + 1);
         target.y = y;
         break;
      case 1:
         target.x = (short)(x + 1);
         target.y = (short)(y - 1);
         break;
      case 2:
         target.x = x;
         target.y = (short)(y - 1);
         break;
      case 3:
         target.x = (short)(x - 1);
         target.y = (short)(y - 1);
         break;
      case 4:
         target.x = (short)(x - 1);
         target.y = y;
         break;
      case 5:
         target.x = (short)(x - 1);
         target.y = (short)(y + 1);
         break;
      case 6:
         target.x = x;
         target.y = (short)(y + 1);
         break;
      case 7:
         target.x = (short)(x + 1);
         target.y = (short)(y + 1);
         break;
      }

   }

   // every side must be at least 21 px long and both diagonals at least as long as the longest side
   private boolean isSquareEnough() {
      int longest;
      // Sides are 0 to 1, 0 to 2, 2 to 3 and 1 to 3, all compared squared, and the diagonals 0 to
      // 3 and 1 to 2 are checked last. Example: a 30 by 30 square has squared sides of 900 and
      // squared diagonals of 1800, so it passes.
      int side = (this.corners[1].x - this.corners[0].x) * (this.corners[1].x - this.corners[0].x) + (this.corners[1].y - this.corners[0].y) * (this.corners[1].y - this.corners[0].y);
      if (side < 441) {
         return false;
      }

      longest = side;
      side = (this.corners[2].x - this.corners[0].x) * (this.corners[2].x - this.corners[0].x) + (this.corners[2].y - this.corners[0].y) * (this.corners[2].y - this.corners[0].y);
      if (side < 441) {
         return false;
      }

      if (side > longest) {
         longest = side;
      }

      side = (this.corners[2].x - this.corners[3].x) * (this.corners[2].x - this.corners[3].x) + (this.corners[2].y - this.corners[3].y) * (this.corners[2].y - this.corners[3].y);
      if (side < 441) {
         return false;
      }

      if (side > longest) {
         longest = side;
      }

      side = (this.corners[1].x - this.corners[3].x) * (this.corners[1].x - this.corners[3].x) + (this.corners[1].y - this.corners[3].y) * (this.corners[1].y - this.corners[3].y);
      if (side < 441) {
         return false;
      }

      if (side > longest) {
         longest = side;
      }

      if ((this.corners[0].x - this.corners[3].x) * (this.corners[0].x - this.corners[3].x) + (this.corners[0].y - this.corners[3].y) * (this.corners[0].y - this.corners[3].y) < longest) {
         return false;
      }

      if ((this.corners[1].x - this.corners[2].x) * (this.corners[1].x - this.corners[2].x) + (this.corners[1].y - this.corners[2].y) * (this.corners[1].y - this.corners[2].y) < longest) {
         return false;
      }

      return true;
   }

   /**
    * Returns the largest of three values; the middle argument takes part in both inner
    * comparisons, which still yields the maximum.
    */
   private static short max3(int first, int second, int third) {
      return (short)Math.max(Math.max(first, second), Math.max(second, third));
   }

   private static short min3(int first, int second, int third) {
      return (short)Math.min(first, Math.min(second, third));
   }

   /**
    * Runs up to three classification passes. Each pass clears the codes, classifies every cell
    * with classifyCell and calls decodeGrid only when no cell came back -1. It returns true at the
    * first pass that decodes.
    */
   private boolean tryThresholdCandidates() {
      short code = 0;

      for(short candidate = 0; candidate < 3; ++candidate) {
         boolean complete = true;

         for(short cell = 0; cell < this.gridSize; ++cell) {
            this.cellCodes[cell] = -1;
         }

         for(short cell = 0; cell < this.gridSize; ++cell) {
            // An undecided cell stores -1, and then this pass skips decoding.
            if ((code = this.classifyCell(this.sampleColors[cell], candidate, cell)) == -1) {
               complete = false;
            }

            this.cellCodes[cell] = code;
         }

         if (complete) {
            code = this.decodeGrid();
            if (code == 0) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Votes over the cell's sampleCount samples with classifyPixel, counting kinds 0 to 3 and
    * treating kind 4 as rejected. The kind with the most votes wins, the lowest kind on a tie, and
    * regionScores gets its share in percent. The cell stays undecided, -1, unless the winner has
    * more votes than were rejected. Example: 44 samples with 30 votes for 0, 4 for 1 and 10
    * rejected give code 0 and a score of 68.
    */
   private short classifyCell(ShortTriple[] samples, short candidate, short cell) {
      short rejected = 0;
      short[] votes = new short[4];

      for(short k = 0; k < 4; ++k) {
         votes[k] = 0;
      }

      for(short k = 0; k < this.sampleCount; ++k) {
         short kind = this.classifyPixel(samples[k]);
         if (kind < 4) {
            ++votes[kind];
         } else {
            ++rejected;
         }
      }

      short bestVotes = votes[0];
      short best = 0;

      for(short k = 1; k < 4; ++k) {
         if (bestVotes < votes[k]) {
            bestVotes = votes[k];
            best = k;
         }
      }

      this.regionScores[cell] = bestVotes * 100 / this.sampleCount;
      if (bestVotes <= rejected) {
         return -1;
      }

      return best;
   }

   /**
    * Sorts one pixel into a kind. Kind 1 means dark: the brightest channel is at most two thirds
    * of threshold, or below threshold with a channel spread under 20. Otherwise the strongest
    * channel decides: 3 for blue and 0 for green when it leads the next channel by more than 6,
    * and 2 for red when it leads by more than 10. Anything else is 4, undecided, and that includes
    * any tie for the strongest channel. Example with threshold 140: (40, 180, 60) gives 0, and
    * (150, 145, 40) gives 4.
    */
   private short classifyPixel(ShortTriple color) {
      short red = color.first;
      short green = color.second;
      short blue = color.third;
      short high = max3(red, green, blue);
      short low = min3(red, green, blue);
      short otherA;
      short otherB;
      if (high == red) {
         otherA = green;
         otherB = blue;
      } else if (high == green) {
         otherA = red;
         otherB = blue;
      } else {
         otherA = red;
         otherB = green;
      }

      short runnerUp = (short)Math.max(otherA, otherB);
      short spread = (short)(high - low);
      if (high <= this.threshold * 2 / 3) {
         return 1;
      }

      if (high < this.threshold && spread < 20) {
         return 1;
      }

      if (high == blue) {
         if (high - runnerUp > 6) {
            return 3;
         }

         return 4;
      }

      if (high == green) {
         if (high - runnerUp > 6) {
            return 0;
         }

         return 4;
      }

      if (high - runnerUp > 10) {
         return 2;
      }

      return 4;
   }

   /**
    * Fills value, saturation and hue from the colour's red, green and blue. Hue is worked out in
    * units of 1/128 of a sixth of the circle, 256 units per third, then converted to 0 to 359
    * degrees with a flooring shift. Saturation is an integer quotient of spread by maximum, so it
    * is 1 only when the smallest channel is 0 and otherwise 0. A grey gets hue 0 and black gets
    * hue -1. Example: (200, 100, 50) gives (50 << 7) / 150 = 42, then 42 * 60 >> 7 = 19 degrees.
    */
   private void computeHsv(HsvColor color) {
      short red = color.red;
      short green = color.green;
      short blue = color.blue;
      short low = min3(red, green, blue);
      short high = max3(red, green, blue);
      color.value = high;
      short delta = (short)(high - low);
      if (high != 0) {
         color.saturation = (short)(delta / high);
         if (delta != 0) {
            int hue;
            if (red == high) {
               hue = (green - blue << 7) / delta;
            } else if (green == high) {
               hue = 256 + (blue - red << 7) / delta;
            } else {
               hue = 512 + (red - green << 7) / delta;
            }

            hue = hue * 60 >> 7;
            if (hue < 0) {
               hue += 360;
            }

            color.hue = (short)hue;
         } else {
            color.hue = 0;
         }
      } else {
         color.saturation = 0;
         color.hue = -1;
      }

   }

   /**
    * Classifies each cell's mean colour after removing the colour cast measured just outside the
    * quad, and decodes when every cell has a code.
    */
   private boolean tryAlternate() {
      ShortTriple background = new ShortTriple();
      short code = 0;

      for(short cell = 0; cell < this.gridSize; ++cell) {
         this.cellCodes[cell] = -1;
      }

      this.estimateBackground(background);
      boolean complete = true;

      for(short cell = 0; cell < this.gridSize; ++cell) {
         if ((code = this.classifyCellAgainst(this.sampleColors[cell], background, cell)) == -1) {
            complete = false;
         }

         this.cellCodes[cell] = code;
      }

      if (complete) {
         code = this.decodeGrid();
         if (code == 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Averages the cell's samples and returns 1 when the mean's brightest channel is below two
    * thirds of threshold. Otherwise each channel is scaled down by the share by which the
    * background's matching channel exceeds the background's grey level. A corrected colour that is
    * nearly grey, with a spread under 25, and more than 30 below the background's brightest
    * channel also gives 1. Any other colour is coded by hue angle: above 20 and up to 170 degrees
    * gives 0, above 170 and below 320 gives 3, and anything else gives 2.
    */
   private short classifyCellAgainst(ShortTriple[] samples, ShortTriple background, short cell) {
      short redSum = 0;
      short greenSum = 0;
      short blueSum = 0;
      int code = -1;

      // The sums fit in a short: at most 44 samples of 255 each make 11220.
      for(short k = 0; k < this.sampleCount; ++k) {
         redSum += samples[k].first;
         greenSum += samples[k].second;
         blueSum += samples[k].third;
      }

      short red = (short)(redSum / this.sampleCount);
      short green = (short)(greenSum / this.sampleCount);
      short blue = (short)(blueSum / this.sampleCount);
      if (max3(red, green, blue) < this.threshold * 2 / 3) {
         return 1;
      } else {
         // remove the background's colour cast before measuring the hue
         short gray = (short)((background.first + background.second + background.third) / 3);
         // Cast per channel, in ten-thousandths of that channel. Example: a background of (220,
         // 200, 180) has grey level 200 and casts 909, 0 and -1111, so a red of 150 becomes
         // (1500000 - 136350) / 10000 = 136.
         short redCast = (short)((background.first - gray) * 10000 / background.first);
         short greenCast = (short)((background.second - gray) * 10000 / background.second);
         short blueCast = (short)((background.third - gray) * 10000 / background.third);
         short redFixed = (short)((red * 10000 - red * redCast) / 10000);
         short greenFixed = (short)((green * 10000 - green * greenCast) / 10000);
         short blueFixed = (short)((blue * 10000 - blue * blueCast) / 10000);
         if (redFixed < 0) {
            redFixed = 0;
         }

         if (greenFixed < 0) {
            greenFixed = 0;
         }

         if (blueFixed < 0) {
            blueFixed = 0;
         }

         short spread = (short)(max3(redFixed, greenFixed, blueFixed) - min3(redFixed, greenFixed, blueFixed));
         short contrast = (short)(max3(background.first, background.second, background.third) - max3(red, green, blue));
         this.regionScores[cell] = -1;
         if (spread == 0) {
            spread = 1;
         }

         if (contrast > 30 && spread < 25) {
            code = 1;
         } else {
            // Channels are rescaled to ten-thousandths of full scale before the hue formula.
            short redScaled = (short)(redFixed * 10000 / 255);
            short greenScaled = (short)(greenFixed * 10000 / 255);
            short blueScaled = (short)(blueFixed * 10000 / 255);
            short peak = max3(redScaled, greenScaled, blueScaled);
            short range = (short)(peak - min3(redScaled, greenScaled, blueScaled));
            // range is raised from 0 to 1 so that the hue division never divides by zero.
            if (range == 0) {
               range = 1;
            }

            int hue = peak == blueScaled ? 40000 + (blueScaled - redScaled) * 10000 / range : (peak == greenScaled ? 20000 + (blueScaled - redScaled) * 10000 / range : (greenScaled - blueScaled) * 10000 / range);
            // degrees holds the angle times 10000, so 3600000 is a full turn and 200000 is 20
            // degrees.
            int degrees = hue * 60;
            if (degrees < 0) {
               degrees += 3600000;
            }

            if (degrees < 3200000 && degrees > 200000) {
               if (degrees > 200000 && degrees <= 1700000) {
                  code = 0;
               } else if (degrees > 1700000 && degrees < 3200000) {
                  code = 3;
               }
            } else {
               code = 2;
            }

            // regionScores keeps the angle in whole degrees.
            this.regionScores[cell] = degrees / 10000;
         }

         return (short)code;
      }
   }

   /**
    * Averages up to four pixels lying 5 px diagonally beyond the corners: up-left of corner 0,
    * up-right of corner 1, down-left of corner 2 and down-right of corner 3. A corner within about
    * 5 px of the image edge is skipped, and with none usable pixel (0, 0) is taken. Every channel
    * is then raised to at least 1 because classifyCellAgainst divides by them.
    */
   private void estimateBackground(ShortTriple background) {
      ShortTriple sample;
      short redSum = 0;
      short greenSum = 0;
      short blueSum = 0;
      short count = 0;
      if (this.corners[0].y > 5 && this.corners[0].x > 5) {
         sample = this.samplePixel(this.corners[0].y - 5, this.corners[0].x - 5);
         redSum = sample.first;
         greenSum = sample.second;
         blueSum = sample.third;
         count = 1;
      }

      if (this.corners[1].y > 5 && this.corners[1].x < this.imageWidth - 5) {
         sample = this.samplePixel(this.corners[1].y - 5, this.corners[1].x + 5);
         redSum += sample.first;
         greenSum += sample.second;
         blueSum += sample.third;
         ++count;
      }

      if (this.corners[2].y < this.imageHeight - 5 && this.corners[2].x > 5) {
         sample = this.samplePixel(this.corners[2].y + 5, this.corners[2].x - 5);
         redSum += sample.first;
         greenSum += sample.second;
         blueSum += sample.third;
         ++count;
      }

      if (this.corners[3].y < this.imageHeight - 5 && this.corners[3].x < this.imageWidth - 5) {
         sample = this.samplePixel(this.corners[3].y + 5, this.corners[3].x + 5);
         redSum += sample.first;
         greenSum += sample.second;
         blueSum += sample.third;
         ++count;
      }

      if (count > 0) {
         background.first = (short)(redSum / count);
         background.second = (short)(greenSum / count);
         background.third = (short)(blueSum / count);
      } else {
         sample = this.samplePixel(0, 0);
         background.first = sample.first;
         background.second = sample.second;
         background.third = sample.third;
      }

      if (background.first == 0) {
         background.first = 1;
      }

      if (background.second == 0) {
         background.second = 1;
      }

      if (background.third == 0) {
         background.third = 1;
      }

      System.gc();
   }

   /**
    * Codes cells by ordering their hues. It averages each cell, stretches the channels when one
    * channel's peak dwarfs another's, and marks the darkest cells and near-grey cells as 1. It
    * then walks the remaining cells in ascending hue and moves to the next class, 2, then 0, then
    * 3, then 2 again, at each large hue step it has found between the green, blue and red ranges.
    */
   private boolean tryHueDecode() {
      ImageHeader[] segments = new ImageHeader[40];
      HsvColor[] colors = new HsvColor[40];
      int code = 0;
      short greenGap = 0;
      short blueGap = 0;
      short redGap = 0;
      short previousHue = 0;
      short lastHue = 0;
      short firstColored = 0;
      short largestStep = 0;
      short stepIndex = 0;
      short[] maxRgb = new short[]{0, 0, 0};
      short[] minRgb = new short[]{255, 255, 255};

      short cell;
      for(cell = 0; cell < this.gridSize; ++cell) {
         this.cellCodes[cell] = -1;
      }

      for(cell = 0; cell < this.gridSize; ++cell) {
         int redSum = 0;
         int greenSum = 0;
         int blueSum = 0;

         // Each cell's mean becomes an HsvColor that records its cell index, because the array is
         // sorted later.
         for(short k = 0; k < this.sampleCount; ++k) {
            redSum += this.sampleColors[cell][k].first;
            greenSum += this.sampleColors[cell][k].second;
            blueSum += this.sampleColors[cell][k].third;
         }

         int red = redSum / this.sampleCount;
         int green = greenSum / this.sampleCount;
         int blue = blueSum / this.sampleCount;
         colors[cell] = new HsvColor();
         colors[cell].index = cell;
         colors[cell].red = (short)red;
         colors[cell].green = (short)green;
         colors[cell].blue = (short)blue;
         colors[cell].max = max3(red, green, blue);
         colors[cell].min = min3(red, green, blue);
         colors[cell].chroma = (short)(colors[cell].max - colors[cell].min);
         this.computeHsv(colors[cell]);
      }

      for(cell = 0; cell < this.gridSize; ++cell) {
         if (colors[cell].red < minRgb[0]) {
            minRgb[0] = colors[cell].red;
         }

         if (colors[cell].red > maxRgb[0]) {
            maxRgb[0] = colors[cell].red;
         }

         if (colors[cell].green < minRgb[1]) {
            minRgb[1] = colors[cell].green;
         }

         if (colors[cell].green > maxRgb[1]) {
            maxRgb[1] = colors[cell].green;
         }

         if (colors[cell].blue < minRgb[2]) {
            minRgb[2] = colors[cell].blue;
         }

         if (colors[cell].blue > maxRgb[2]) {
            maxRgb[2] = colors[cell].blue;
         }
      }

      // stretch each channel to a common range when the colours are unbalanced
      short brightest = max3(maxRgb[0], maxRgb[1], maxRgb[2]);
      // Example: channel maxima of (200, 180, 80) trigger the stretch because 200 is at least 2 *
      // 80. Each channel is then mapped from its own minimum and maximum onto the range from
      // darkest to brightest, with +1 in the divisor to avoid zero. chroma, max and min keep their
      // unstretched values.
      if (brightest >= min3(maxRgb[0], maxRgb[1], maxRgb[2]) * 2) {
         short darkest = min3(minRgb[0], minRgb[1], minRgb[2]);

         for(cell = 0; cell < this.gridSize; ++cell) {
            colors[cell].red = (short)((colors[cell].red - minRgb[0]) * (brightest - darkest) / (maxRgb[0] - minRgb[0] + 1) + darkest);
            colors[cell].green = (short)((colors[cell].green - minRgb[1]) * (brightest - darkest) / (maxRgb[1] - minRgb[1] + 1) + darkest);
            colors[cell].blue = (short)((colors[cell].blue - minRgb[2]) * (brightest - darkest) / (maxRgb[2] - minRgb[2] + 1) + darkest);
            this.computeHsv(colors[cell]);
         }
      }

      // Sorts in ascending order of value, the brightest channel after any stretch.
      this.sortByCenter(colors, 0, this.gridSize);

      // the largest brightness step in the darker half separates the dark cells
      for(cell = 0; cell < this.gridSize / 2 - 1; ++cell) {
         // With 25 cells, the steps between neighbours up to position 11 are compared. Only a
         // strictly larger step moves stepIndex, so the first of equal steps wins. stepIndex
         // starts at 0, so at least the darkest cell is marked 1.
         short step = (short)(colors[cell + 1].value - colors[cell].value);
         if (step > largestStep) {
            largestStep = step;
            stepIndex = cell;
         }
      }

      for(cell = 0; cell <= stepIndex; ++cell) {
         this.cellCodes[colors[cell].index] = 1;
      }

      for(cell = 0; cell < this.gridSize; ++cell) {
         // Any remaining cell whose unstretched channel spread is under 10 is treated as grey and
         // also coded 1.
         if (this.cellCodes[colors[cell].index] != 1 && colors[cell].chroma < 10) {
            this.cellCodes[colors[cell].index] = 1;
         }
      }

      // Ascending hue order for the colour walk below.
      this.sortByAngle(colors, 0, this.gridSize);

      for(cell = 0; cell < this.gridSize; ++cell) {
         if (this.cellCodes[colors[cell].index] != 1) {
            // The first coloured cell in hue order opens the walk: a hue below 60 starts with code
            // 2, otherwise with code 0.
            code = colors[cell].hue < 60 ? 2 : 0;
            this.cellCodes[colors[cell].index] = (short)code;
            previousHue = colors[cell].hue;
            lastHue = colors[cell].hue;
            firstColored = (short)(cell + 1);
            break;
         }
      }

      short segmentCount = 0;

      // One record per coloured cell: its index, its hue, and the step from the previous coloured
      // hue (0 for the first). Only the first segmentCount records are sorted and read.
      for(cell = 0; cell < this.gridSize; ++cell) {
         segments[cell] = new ImageHeader();
         if (this.cellCodes[colors[cell].index] != 1) {
            segments[segmentCount].index = colors[cell].index;
            short hue = colors[cell].hue;
            segments[segmentCount].hue = hue;
            segments[segmentCount].step = (short)(hue - lastHue);
            ++segmentCount;
            lastHue = hue;
         }
      }

      // Sorted ascending by step, so the largest steps sit at the end.
      this.sortBySegment(segments, 0, segmentCount);

      // the three largest hue steps give the gaps between the colour classes
      for(short i = (short)(segmentCount - 1); i >= 0 && i >= segmentCount - 3; --i) {
         // Among the three largest steps, a step from below 300 to 300 or more is taken as the red
         // gap, one that crosses 180 into 181 to 299 as the blue gap, and one that crosses 60 into
         // 60 to 180 as the green gap.
         if (segments[i].hue >= 300 && segments[i].hue - segments[i].step < 300) {
            redGap = (short)Math.max(segments[i].step, redGap);
         } else if (segments[i].hue > 180 && segments[i].hue < 300 && segments[i].hue - segments[i].step <= 180) {
            blueGap = (short)Math.max(segments[i].step, blueGap);
         } else if (segments[i].hue >= 60 && segments[i].hue <= 180 && segments[i].hue - segments[i].step < 60) {
            greenGap = (short)Math.max(segments[i].step, greenGap);
         }
      }

      if (blueGap == 0) {
         // Without a blue gap among the top three, the largest remaining step that crosses 180 is
         // used, scanning down from the fourth largest.
         for(short i = (short)(segmentCount - 4); i >= 0; --i) {
            if (segments[i].hue > 180 && segments[i].hue < 300 && segments[i].hue - segments[i].step <= 180) {
               blueGap = segments[i].step;
               break;
            }
         }
      }

      // The walk first looks for the green gap, or for the blue gap when no green one was found.
      // When no red step was found, redGap is set to 360, a full turn of hue.
      short expectedGap = greenGap > 0 ? greenGap : blueGap;
      if (redGap == 0) {
         redGap = 360;
      }

      // A class changes only where the step from the previous coloured hue equals the expected gap
      // exactly. Example: coloured hues 10, 15, 100, 110, 220, 230 and 330 have steps 5, 85, 10,
      // 110, 10 and 100, giving gaps green 85, blue 110 and red 100. The walk then codes 10 and 15
      // as 2, 100 and 110 as 0, 220 and 230 as 3, and 330 as 2.
      for(cell = firstColored; cell < this.gridSize; ++cell) {
         if (this.cellCodes[colors[cell].index] != 1) {
            short hue = colors[cell].hue;
            if (hue - previousHue == expectedGap) {
               if (code == 2) {
                  code = 0;
                  expectedGap = blueGap;
               } else if (code == 0) {
                  code = 3;
                  expectedGap = redGap;
               } else if (code == 3) {
                  // Once the red gap is reached, this cell and every later coloured cell in hue
                  // order take code 2.
                  for(short rest = cell; rest < this.gridSize; ++rest) {
                     if (this.cellCodes[colors[rest].index] != 1) {
                        this.cellCodes[colors[rest].index] = 2;
                     }
                  }
                  break;
               }
            }

            this.cellCodes[colors[cell].index] = (short)code;
            previousHue = hue;
         }
      }

      if (this.decodeGrid() == 0) {
         return true;
      }

      return false;
   }

   /**
    * Quicksort in ascending order of value over the half-open range from to to. The first entry is
    * the pivot: entries above it are moved to the end of the range, the pivot is swapped into
    * place, and both sides are sorted. swapEntries exchanges field contents, so each object keeps
    * its slot while its data moves. Example: values 5, 9, 2 become 2, 5, 9.
    */
   private void sortByCenter(HsvColor[] colors, int from, int to) {
      if (to > from + 1) {
         short pivot = colors[from].value;
         int low = from + 1;
         int high = to;

         while(low < high) {
            if (colors[low].value <= pivot) {
               ++low;
               continue;
            }

            HsvColor entry = colors[low];
            --high;
            swapEntries(entry, colors[high]);
         }

         --low;
         swapEntries(colors[low], colors[from]);
         this.sortByCenter(colors, from, low);
         this.sortByCenter(colors, high, to);
      }
   }

   /**
    * The same quicksort, ordered by hue.
    */
   private void sortByAngle(HsvColor[] colors, int from, int to) {
      if (to > from + 1) {
         short pivot = colors[from].hue;
         int low = from + 1;
         int high = to;

         while(low < high) {
            if (colors[low].hue <= pivot) {
               ++low;
               continue;
            }

            HsvColor entry = colors[low];
            --high;
            swapEntries(entry, colors[high]);
         }

         --low;
         swapEntries(colors[low], colors[from]);
         this.sortByAngle(colors, from, low);
         this.sortByAngle(colors, high, to);
      }
   }

   /**
    * The same quicksort, ordered by the hue step.
    */
   private void sortBySegment(ImageHeader[] segments, int from, int to) {
      if (to > from + 1) {
         short pivot = segments[from].step;
         int low = from + 1;
         int high = to;

         while(low < high) {
            if (segments[low].step <= pivot) {
               ++low;
               continue;
            }

            ImageHeader entry = segments[low];
            --high;
            swapSegments(entry, segments[high]);
         }

         --low;
         swapSegments(segments[low], segments[from]);
         this.sortBySegment(segments, from, low);
         this.sortBySegment(segments, high, to);
      }
   }

   /**
    * Exchanges all ten fields of two entries through a copy, so each object stays in its array
    * slot and takes on the other's data.
    */
   private static void swapEntries(HsvColor first, HsvColor second) {
      HsvColor copy = new HsvColor(first);
      first.index = second.index;
      first.hue = second.hue;
      first.saturation = second.saturation;
      first.value = second.value;
      first.red = second.red;
      first.green = second.green;
      first.blue = second.blue;
      first.chroma = second.chroma;
      first.min = second.min;
      first.max = second.max;
      second.index = copy.index;
      second.hue = copy.hue;
      second.saturation = copy.saturation;
      second.value = copy.value;
      second.red = copy.red;
      second.green = copy.green;
      second.blue = copy.blue;
      second.chroma = copy.chroma;
      second.min = copy.min;
      second.max = copy.max;
   }

   private static void swapSegments(ImageHeader first, ImageHeader second) {
      // The same rule applies to ImageHeader: index, hue and step are the only fields moved.
      ImageHeader copy = new ImageHeader(first);
      first.index = second.index;
      first.hue = second.hue;
      first.step = second.step;
      second.index = copy.index;
      second.hue = copy.hue;
      second.step = copy.step;
   }

   /**
    * Classes cells by clustering. Luminance and chroma each split the cells into two groups; cells
    * in the lower group of both become 1. The rest are grouped by hue around 120, 0 and 240
    * degrees into 0, 2 and 3. FrameState serves as a scratch record: index holds the cell index,
    * value the measured value or cluster centre, sum a running sum, count a count, and mark and
    * chromaMark the cluster marks.
    */
   private boolean tryHueClusters() {
      HsvColor[] colors = new HsvColor[40];
      FrameState[] items = new FrameState[40];
      FrameState[] hueCenters = new FrameState[5];
      FrameState bright = new FrameState();
      FrameState dark = new FrameState();
      short colorCount = 0;
      // high and low are the next unassigned positions from each end of the sorted list during the
      // seeding pass.
      short high = (short)(this.gridSize - 2);
      short low = 1;
      short[] distances = new short[5];
      short[] maxRgb = new short[]{0, 0, 0};
      short[] minRgb = new short[]{255, 255, 255};

      short cell;
      short other;
      for(cell = 0; cell < this.gridSize; ++cell) {
         this.cellCodes[cell] = -1;
      }

      for(cell = 0; cell < this.gridSize; ++cell) {
         // The sums fit in a short: at most 44 samples of 255 each.
         short redSum = 0;
         short greenSum = 0;
         short blueSum = 0;

         for(short k = 0; k < this.sampleCount; ++k) {
            redSum += this.sampleColors[cell][k].first;
            greenSum += this.sampleColors[cell][k].second;
            blueSum += this.sampleColors[cell][k].third;
         }

         short red = (short)(redSum / this.sampleCount);
         short green = (short)(greenSum / this.sampleCount);
         short blue = (short)(blueSum / this.sampleCount);
         colors[cell] = new HsvColor();
         colors[cell].index = cell;
         colors[cell].red = red;
         colors[cell].green = green;
         colors[cell].blue = blue;
         colors[cell].max = max3(red, green, blue);
         colors[cell].min = min3(red, green, blue);
         colors[cell].chroma = (short)(colors[cell].max - colors[cell].min);
         this.computeHsv(colors[cell]);
      }

      for(cell = 0; cell < this.gridSize; ++cell) {
         if (colors[cell].red < minRgb[0]) {
            minRgb[0] = colors[cell].red;
         }

         if (colors[cell].red > maxRgb[0]) {
            maxRgb[0] = colors[cell].red;
         }

         if (colors[cell].green < minRgb[1]) {
            minRgb[1] = colors[cell].green;
         }

         if (colors[cell].green > maxRgb[1]) {
            maxRgb[1] = colors[cell].green;
         }

         if (colors[cell].blue < minRgb[2]) {
            minRgb[2] = colors[cell].blue;
         }

         if (colors[cell].blue > maxRgb[2]) {
            maxRgb[2] = colors[cell].blue;
         }
      }

      short brightest = max3(maxRgb[0], maxRgb[1], maxRgb[2]);
      if (brightest >= min3(maxRgb[0], maxRgb[1], maxRgb[2]) * 2) {
         short darkest = min3(minRgb[0], minRgb[1], minRgb[2]);

         for(cell = 0; cell < this.gridSize; ++cell) {
            colors[cell].red = (short)((colors[cell].red - minRgb[0]) * (brightest - darkest) / (maxRgb[0] - minRgb[0] + 1) + darkest);
            colors[cell].green = (short)((colors[cell].green - minRgb[1]) * (brightest - darkest) / (maxRgb[1] - minRgb[1] + 1) + darkest);
            colors[cell].blue = (short)((colors[cell].blue - minRgb[2]) * (brightest - darkest) / (maxRgb[2] - minRgb[2] + 1) + darkest);
            this.computeHsv(colors[cell]);
         }
      }

      // two-cluster split of the cells by luminance
      for(cell = 0; cell < this.gridSize; ++cell) {
         items[cell] = new FrameState();
         items[cell].index = cell;
         // Luminance with weights of 30, 59 and 11 percent. Example: (200, 100, 50) gives (6000 +
         // 5900 + 550) / 100 = 124.
         items[cell].value = (colors[cell].red * 30 + colors[cell].green * 59 + colors[cell].blue * 11) / 100;
      }

      // Selection-style sort by luminance. The items swap contents, so index travels with its
      // value.
      for(cell = 0; cell < this.gridSize - 1; ++cell) {
         for(other = cell; other < this.gridSize; ++other) {
            if (items[cell].value > items[other].value) {
               swapItems(items[cell], items[other]);
            }
         }
      }

      // Seeding: the darkest item starts the dark cluster, mark 1, and the brightest starts the
      // bright cluster, mark 10. The loop below then assigns items from both ends inward, each to
      // the nearer running mean, and updates that mean.
      dark.value = items[0].value;
      dark.sum = items[0].value;
      bright.value = items[this.gridSize - 1].value;
      bright.sum = items[this.gridSize - 1].value;
      bright.count = 1;
      dark.count = 1;
      bright.mark = 10;
      items[this.gridSize - 1].mark = 10;
      dark.mark = 1;
      items[0].mark = 1;

      while(low <= high) {
         // The low item joins dark only when the high item is farther from the bright mean than
         // the low item is from the dark mean; otherwise the high item joins bright, so ties go to
         // bright.
         if (Math.abs(bright.value - items[high].value) > Math.abs(items[low].value - dark.value)) {
            dark.sum += items[low].value;
            ++dark.count;
            dark.value = dark.sum / dark.count;
            items[low].mark = 1;
            ++low;
         } else {
            bright.sum += items[high].value;
            ++bright.count;
            bright.value = bright.sum / bright.count;
            items[high].mark = 10;
            --high;
         }
      }

      short changes = 1;
      short rounds = 0;

      // Two-means refinement: every item is reassigned to the nearer mean, with ties going to
      // bright, and both means are recomputed. This repeats until nothing changes or about a
      // hundred rounds have passed.
      while(changes > 0) {
         changes = 0;

         for(cell = 0; cell < this.gridSize; ++cell) {
            if (Math.abs(bright.value - items[cell].value) > Math.abs(items[cell].value - dark.value)) {
               if (items[cell].mark != 1) {
                  items[cell].mark = 1;
                  ++changes;
               }
            } else if (items[cell].mark != 10) {
               items[cell].mark = 10;
               ++changes;
            }
         }

         if (changes > 0) {
            bright.sum = 0L;
            bright.count = 0;
            dark.sum = 0L;
            dark.count = 0;

            for(cell = 0; cell < this.gridSize; ++cell) {
               if (items[cell].mark == 1) {
                  dark.sum += items[cell].value;
                  ++dark.count;
                  // The mean is recomputed at each addition, so it ends as the mean of all
                  // members; a cluster left empty keeps its old mean.
                  dark.value = dark.sum / dark.count;
               } else {
                  bright.sum += items[cell].value;
                  ++bright.count;
                  bright.value = bright.sum / bright.count;
               }
            }
         }

         if (rounds++ > 100) {
            break;
         }
      }

      // Sorting back by index puts each item at its cell's position, so the next loop can write
      // each cell's chroma into items[cell] while mark stays with that cell.
      for(cell = 0; cell < this.gridSize - 1; ++cell) {
         for(other = cell; other < this.gridSize; ++other) {
            if (items[cell].index > items[other].index) {
               swapItems(items[cell], items[other]);
            }
         }
      }

      // two-cluster split of the cells by chroma magnitude
      for(cell = 0; cell < this.gridSize; ++cell) {
         short chromaU = (short)((-colors[cell].red * 30 - colors[cell].green * 59 + colors[cell].blue * 89) / 100);
         short chromaV = (short)((colors[cell].red * 70 - colors[cell].green * 59 - colors[cell].blue * 11) / 100);
         // Chroma magnitude from two colour-difference terms: (200, 100, 50) gives -74 and 75, and
         // isqrt(11101) = 105.
         items[cell].value = isqrt(chromaU * chromaU + chromaV * chromaV);
      }

      for(cell = 0; cell < this.gridSize - 1; ++cell) {
         for(other = cell; other < this.gridSize; ++other) {
            if (items[cell].value > items[other].value) {
               swapItems(items[cell], items[other]);
            }
         }
      }

      // The chroma split repeats the luminance steps using chromaMark and leaves mark unchanged.
      dark.value = items[0].value;
      dark.sum = items[0].value;
      bright.value = items[this.gridSize - 1].value;
      bright.sum = items[this.gridSize - 1].value;
      bright.count = 1;
      dark.count = 1;
      bright.chromaMark = 10;
      items[this.gridSize - 1].chromaMark = 10;
      dark.chromaMark = 1;
      items[0].chromaMark = 1;
      high = (short)(this.gridSize - 2);
      low = 1;

      while(low <= high) {
         if (Math.abs(bright.value - items[high].value) > Math.abs(items[low].value - dark.value)) {
            dark.sum += items[low].value;
            ++dark.count;
            dark.value = dark.sum / dark.count;
            items[low].chromaMark = 1;
            ++low;
         } else {
            bright.sum += items[high].value;
            ++bright.count;
            bright.value = bright.sum / bright.count;
            items[high].chromaMark = 10;
            --high;
         }
      }

      changes = 1;
      rounds = 0;

      while(changes > 0) {
         changes = 0;

         for(cell = 0; cell < this.gridSize; ++cell) {
            if (Math.abs(bright.value - items[cell].value) > Math.abs(items[cell].value - dark.value)) {
               if (items[cell].chromaMark != 1) {
                  items[cell].chromaMark = 1;
                  ++changes;
               }
            } else if (items[cell].chromaMark != 10) {
               items[cell].chromaMark = 10;
               ++changes;
            }
         }

         if (changes > 0) {
            bright.sum = 0L;
            bright.count = 0;
            dark.sum = 0L;
            dark.count = 0;

            for(cell = 0; cell < this.gridSize; ++cell) {
               if (items[cell].chromaMark == 1) {
                  dark.sum += items[cell].value;
                  ++dark.count;
                  dark.value = dark.sum / dark.count;
               } else {
                  bright.sum += items[cell].value;
                  ++bright.count;
                  bright.value = bright.sum / bright.count;
               }
            }
         }

         if (rounds++ > 100) {
            break;
         }
      }

      // cells that are both dark and grey are background (1)
      for(cell = 0; cell < this.gridSize; ++cell) {
         // After the chroma sort the items are in chroma order, but index still names the cell, so
         // cellCodes is written through it.
         short index = items[cell].index;
         // 10 is only a temporary code for coloured cells; the hue clusters below overwrite every
         // one of them.
         if (items[cell].mark == items[cell].chromaMark && items[cell].mark == 1) {
            this.cellCodes[index] = items[cell].mark;
         } else {
            this.cellCodes[index] = 10;
         }
      }

      // Back to index order, so that coloured cells are collected in ascending cell order.
      for(cell = 0; cell < this.gridSize - 1; ++cell) {
         for(other = cell; other < this.gridSize; ++other) {
            if (items[cell].index > items[other].index) {
               swapItems(items[cell], items[other]);
            }
         }
      }

      // The first colorCount items are reused for the coloured cells, with value set to the hue
      // and index to the cell. Their mark still holds 1 or 10, so the first hue round counts every
      // item as a change.
      for(cell = 0; cell < this.gridSize; ++cell) {
         if (this.cellCodes[cell] != 1) {
            items[colorCount].value = colors[cell].hue;
            items[colorCount].index = cell;
            ++colorCount;
         }
      }

      for(short k = 0; k < 5; ++k) {
         hueCenters[k] = new FrameState();
      }

      // three-cluster split of the coloured cells by hue around 120, 0 and 240 degrees
      hueCenters[0].value = 120L;
      hueCenters[2].value = 0L;
      hueCenters[3].value = 240L;
      // hueCenters 0, 2 and 3 are numbered after the codes they assign, so a cluster's number is
      // written straight into mark.
      short hueRounds = 0;
      changes = 1;

      while(changes > 0) {
         changes = 0;
         hueCenters[0].sum = 0L;
         hueCenters[2].sum = 0L;
         hueCenters[3].sum = 0L;
         hueCenters[0].count = 0;
         hueCenters[2].count = 0;
         hueCenters[3].count = 0;

         for(short k = 0; k < colorCount; ++k) {
            // Distances are measured around the circle: a raw difference over 180 is replaced by
            // 360 minus it. Example: hue 350 is 10 from the red centre 0 and 110 from 240.
            distances[0] = (short)Math.abs(hueCenters[0].value - items[k].value);
            if (distances[0] > 180) {
               distances[0] = (short)(360 - distances[0]);
            }

            distances[1] = (short)Math.abs(hueCenters[2].value - items[k].value);
            if (distances[1] > 180) {
               distances[1] = (short)(360 - distances[1]);
            }

            distances[2] = (short)Math.abs(hueCenters[3].value - items[k].value);
            if (distances[2] > 180) {
               distances[2] = (short)(360 - distances[2]);
            }

            // Ties go to the green centre first, then red, then blue.
            if (min3(distances[0], distances[1], distances[2]) == distances[0]) {
               hueCenters[0].sum += items[k].value;
               ++hueCenters[0].count;
               if (items[k].mark != 0) {
                  items[k].mark = 0;
                  ++changes;
               }
            } else if (min3(distances[0], distances[1], distances[2]) == distances[1]) {
               // A red hue above 180 adds 360 minus itself, so 350 counts as 10 and the red mean
               // stays near 0.
               if (items[k].value > 180L) {
                  hueCenters[2].sum += 360L - items[k].value;
               } else {
                  hueCenters[2].sum += items[k].value;
               }

               ++hueCenters[2].count;
               if (items[k].mark != 2) {
                  items[k].mark = 2;
                  ++changes;
               }
            } else {
               hueCenters[3].sum += items[k].value;
               ++hueCenters[3].count;
               if (items[k].mark != 3) {
                  items[k].mark = 3;
                  ++changes;
               }
            }
         }

         // A cluster with no members keeps its previous centre.
         if (hueCenters[0].count > 0) {
            hueCenters[0].value = hueCenters[0].sum / hueCenters[0].count;
         }

         if (hueCenters[2].count > 0) {
            hueCenters[2].value = hueCenters[2].sum / hueCenters[2].count;
         }

         if (hueCenters[2].value < 0L) {
            hueCenters[2].value += 360L;
         }

         if (hueCenters[3].count > 0) {
            hueCenters[3].value = hueCenters[3].sum / hueCenters[3].count;
         }

         // Stops after about a hundred rounds even if marks are still changing.
         if (hueRounds++ > 100) {
            break;
         }
      }

      // Marks 0, 2 and 3 are written through index to the coloured cells; dark cells keep 1.
      for(short k = 0; k < colorCount; ++k) {
         short index = items[k].index;
         this.cellCodes[index] = items[k].mark;
      }

      if (this.decodeGrid() == 0) {
         return true;
      }

      return false;
   }

   // integer square root found in steps of 100, 10 and 1
   private static long isqrt(long value) {
      long coarse = 0L;
      long medium = 0L;
      long root = 0L;
      long candidate = 0L;

      // The first loop finds the largest multiple of 100 whose square is at most value, the next
      // loop refines it in tens and the last in ones. Example: isqrt(50) gives 0, then 0, then 7,
      // since 49 is at most 50 and 64 is above it.
      do {
         if (candidate >= 99999999L) {
            coarse = candidate;
            break;
         }

         if (value < candidate * candidate) {
            coarse = candidate - 100L;
            break;
         }

         candidate += 100L;
      } while(true);

      candidate = coarse;

      do {
         if (candidate >= coarse + 100L) {
            medium = candidate;
            break;
         }

         if (value < candidate * candidate) {
            medium = candidate - 10L;
            break;
         }

         candidate += 10L;
      } while(true);

      candidate = medium;

      do {
         if (candidate >= medium + 9L) {
            root = candidate;
            break;
         }

         if (value < candidate * candidate) {
            root = candidate - 1L;
            break;
         }

         ++candidate;
      } while(true);

      return root;
   }

   /**
    * Exchanges all seven fields through a copy, so objects stay in their slots and index travels
    * with its data.
    */
   private static void swapItems(FrameState first, FrameState second) {
      FrameState copy = new FrameState(first);
      first.count = second.count;
      first.mark = second.mark;
      first.chromaMark = second.chromaMark;
      first.index = second.index;
      first.xOffset = second.xOffset;
      first.sum = second.sum;
      first.value = second.value;
      second.count = copy.count;
      second.mark = copy.mark;
      second.chromaMark = copy.chromaMark;
      second.index = copy.index;
      second.xOffset = copy.xOffset;
      second.sum = copy.sum;
      second.value = copy.value;
   }
}
