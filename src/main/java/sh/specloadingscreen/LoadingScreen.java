/*
 * Animates a simulated tape loading sequence into a BufferedImage, one step per paint() call,
 * replaying randomly chosen screen-shot files in a cycle. Each call looks at mMode and advances
 * that phase by comparing the wall-clock time since the phase started with accumulated simulated
 * tape time, drawing coloured stripes on the border and plotting picture bytes as they are loaded.
 * Phases follow a fixed ring through nextMode: border flashing, leader, header, short flashing,
 * leader, picture data, and back to the start, with a rare random loading error that rejoins the
 * ring after a pause. All state lives in instance fields shared by these methods, and every pixel
 * is written through the raster using colour data elements prepared once in the constructor. Any
 * exception inside paint switches to a frozen error screen.
 */
package sh.specloadingscreen;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * After construction, progress happens only inside paint(); nothing here starts a timer or thread,
 * so the caller's repaint rate sets how often the image changes while the wall clock sets the pace
 * of the loading.
 */
public final class LoadingScreen
{

	// Modi
	private static final int MODE_WAITING_HEADER = 0; // on screen, waiting for next header
	private static final int MODE_WAITING_SCREEN = 1; // on screen, waiting for next screen
	private static final int MODE_LEADER_HEADER = 2;   // leader before header
	private static final int MODE_LEADER_SCREEN = 3;   // leader before data
	private static final int MODE_LOADING_HEADER = 4;  // plotting header
	private static final int MODE_LOADING_SCREEN = 5;  // plotting data
	private static final int MODE_LOADING_ERROR  = 6;  // screen loading has failed
	/**
	 * No case in paint() handles this value, so once it is set the error screen stays unchanged
	 * for the life of the object.
	 */
	private static final int MODE_EXECUTION_ERROR = 999; // exception thrown

	// Durations (in milliseconds)
	private static final int HEADER_DURATION = 250;
	/**
	 * flashBorder waits at least this long between border colour toggles.
	 */
	private static final int BORDER_FLASH_DURATION = 1000;
	/**
	 * Minimum gap between ink/paper swaps in flashCells, so flashing cells alternate about twice a
	 * second.
	 */
	private static final int CELL_FLASH_DURATION = 500;
	/**
	 * The tape error screen stays this long, 20 s, before the cycle returns to the header wait.
	 */
	private static final int ERROR_DURATION = 20000;

	// Miscellaneous
	private static final int WAITING_HEADER_FLASH = 10;
	/**
	 * Toggle counts for the waiting modes: at one toggle per second the pause before a header
	 * lasts about 10 s and the pause before the data about 2 s.
	 */
	private static final int WAITING_SCREEN_FLASH = 2;
	/**
	 * loadScreen draws nextInt of this once per call that does not finish the data, so the odds
	 * depend on the paint rate: at 50 calls a second over a load of roughly 40 s, about 2000 draws
	 * give close to a 2% chance of an error.
	 */
	private static final int LOADING_ERROR_CHANCE = 100000;

	// Screen parameters
	private static final int SCREEN_WIDTH = 256;
	private static final int SCREEN_HEIGHT = 192;
	private static final int BORDER_WIDTH = 40;
	/**
	 * The display is 336 × 272 pixels: the 256 × 192 main area framed by a 40-pixel border on
	 * every side.
	 */
	private static final int DISPLAY_WIDTH = 2 * BORDER_WIDTH + SCREEN_WIDTH;
	private static final int DISPLAY_HEIGHT = 2 * BORDER_WIDTH + SCREEN_HEIGHT;
	/**
	 * BORDER_RIGHT (296) and BORDER_BOTTOM (232) are the first column and row past the main area,
	 * in display coordinates.
	 */
	private static final int BORDER_RIGHT = BORDER_WIDTH + SCREEN_WIDTH;
	private static final int BORDER_BOTTOM = BORDER_WIDTH + SCREEN_HEIGHT;

	// Loading parameters
	private int mMode = MODE_WAITING_HEADER;                                                  // current mode
	/**
	 * Decremented on each toggle in flashBorder; nextMode runs when it reaches zero.
	 */
	private int mFlashCount = 0;                                                          // number of border flashes before next mode
	/**
	 * Persists across waiting phases, so the colour of the first toggle after startWaiting's red
	 * fill depends on how the previous wait ended.
	 */
	private boolean mRed = false;                                                           // used in border drawing
	/**
	 * Must be non-null and non-empty by the time the first header starts, because
	 * startLoadingHeader picks an index with nextInt(length).
	 */
	private File []mScrFiles = null;                                                         // screen shot files
	/**
	 * 6912 bytes: 6144 bitmap bytes followed by 768 attribute bytes. It is refilled from a file
	 * each cycle and also read later by drawCell and flashCells.
	 */
	private byte[] mScrData = new byte[ 6 * 1024 + 3 * 256 ];                                  // loading data
	/**
	 * Per-cycle copy of HEADER_DATA with the file name written in; always the same length as the
	 * template.
	 */
	private byte[] mHeaderData = new byte[ HEADER_DATA.length ];                              // loading header
	private String mErrorMessage = null;                                                      // error message
	/**
	 * Index into mHeaderData or mScrData depending on the mode; reset to 0 when either loading
	 * phase starts.
	 */
	private int mCurrentByte = 0;                                                         // next byte to be loaded
	/**
	 * Simulated tape time in ms consumed since mLastUpdateTime; the step loops keep drawing until
	 * it passes the wall-clock time elapsed.
	 */
	private double mCPUTime = 0.0;                                                          // Z80 CPU time used
	/**
	 * Created once in the constructor; every drawing method writes into its raster in place.
	 */
	private BufferedImage mScreenImage = null;                                                // main image
	private int mScreenImageWidth = 0, mScreenImageHeight = 0;                                // main image dimensions
	/**
	 * Where display pixel (0,0) sits inside the image; every drawing routine adds these.
	 */
	private int mXOffset = 0, mYOffset = 0;                                                   // offsets to main display area
	private Random mRandom = new Random();                                                           // random generator
	/**
	 * Start time of the current leader, loading or error phase, and the time of the last toggle in
	 * the waiting modes.
	 */
	private long mLastUpdateTime = 0;                                                     // tells when last update happened
	/**
	 * Either HEADER_LEADER_DURATION (4995 ms) or DATA_LEADER_DURATION (1342 ms).
	 */
	private long mLeaderDuration = 0;                                                     // leader duration (ms)
	/**
	 * Starts at 0, so the first flashCells call swaps at once.
	 */
	private long mLastFlashTime = 0;                                                      // used for cell flashing
	/**
	 * Index into mScrFiles of the file being shown; both the file read and the displayed name use
	 * it.
	 */
	private int mLoadingScreen = 0;                                                       // screen being loaded
	/**
	 * Holds FlashingCell entries for the screen being loaded. It is cleared only when a header
	 * completes, so the previous screen keeps flashing through the waiting, leader and header
	 * phases.
	 */
	private List mFlashingCells = new ArrayList();                                                          // flashing cells of current screen
	/**
	 * Selects whether the next swap draws cells with ink and paper exchanged.
	 */
	private boolean mFlashInverse = false;                                                          // used when flashing cells
	// Variables used for drawing the border
	private int mBorderStripeX = 0, mBorderStripeY = 0;                                       // current position
	/**
	 * Counts full passes of the stripe scan down the display; reset by startLeader and
	 * startLoadingScreen.
	 */
	private int mBordersDrawn = 0;                                                        // border zones drawn

	/**
	 * Raster data elements for each entry of mColours, built by getColorElements for this image's
	 * ColorModel; indices match mColours.
	 */
	private Object []mColourElements;

	// Colour table
	private static final Color []mColours = { 
		new Color(0, 0, 0, 255), new Color(0, 0, 184, 255), 
		new Color(184, 0, 0, 255), new Color(184, 0, 184, 255), 
		new Color(0, 184, 0, 255), new Color(0, 184, 184, 255), 
		new Color(184, 184, 0, 255), new Color(184, 184, 184, 255), 
		new Color(0, 0, 0, 255), new Color(0, 0, 216, 255), 
		new Color(216, 0, 0, 255), new Color(216, 0, 216, 255), 
		new Color(0, 216, 0, 255), new Color(0, 216, 216, 255), 
		new Color(216, 216, 0, 255), new Color(216, 216, 216, 255) 
	};

	/**
	 * Indices into mColours. The attribute decoding in loadScreen adds 8 to an ink or paper index
	 * to reach the brighter second half of the table.
	 */
	private static final int COLOUR_INDEX_BLACK = 0;
	private static final int COLOUR_INDEX_BLUE = 1;
	private static final int COLOUR_INDEX_RED = 2;
	private static final int COLOUR_INDEX_CYAN = 5;
	private static final int COLOUR_INDEX_YELLOW = 6;
	private static final int COLOUR_INDEX_WHITE = 7;

	// Constants related to loading system
	private static final double CYCLES_PER_SECOND = 3500000.0;
	/**
	 * With DISPLAY_HEIGHT this fixes SCREEN_LINE_CYCLES: 3 500 000 / 50 / 272 ≈ 257.35 cycles per
	 * display row.
	 */
	private static final double SCREEN_REFRESH_HZ = 50.0;
	/**
	 * About 0.000286 ms per cycle.
	 */
	private static final double CYCLE_MILLIS = 1000 / CYCLES_PER_SECOND;

	// Constants related to loading magic
	private static final double ZERO_PULSE_CYCLES = 855.0;      // duration of bit 0 pulse        (cycles)
	private static final double ONE_PULSE_CYCLES = 1710.0;       // duration of bit 1 pulse        (cycles)
	private static final double LEADER_PULSE_CYCLES = 2168.0;     // duration of leader pulse       (cycles)
	private static final double HEADER_LEADER_PULSES = 8064.0;    // leader pulses, before header   (pulses)
	private static final double DATA_LEADER_PULSES = 2168.0;      // leader pulses, before data collection (pulses)
	/**
	 * PIXELS_PER_CYCLE is 336 / 257.35 ≈ 1.306, so one simulated cycle advances the border scan
	 * about 1.3 pixels.
	 */
	private static final double SCREEN_LINE_CYCLES = CYCLES_PER_SECOND / SCREEN_REFRESH_HZ / DISPLAY_HEIGHT;   // CPU cycles per display line
	private static final double PIXELS_PER_CYCLE = DISPLAY_WIDTH / SCREEN_LINE_CYCLES;    // border pixels per CPU cycle
	// Times of two pulses (ms)
	private static final double ZERO_BIT_MILLIS = ZERO_PULSE_CYCLES * 2 * CYCLE_MILLIS;
	/**
	 * A bit is two pulses: ZERO_BIT_MILLIS ≈ 0.489 ms, ONE_BIT_MILLIS ≈ 0.977 ms, and one leader
	 * pulse pair LEADER_MILLIS ≈ 1.239 ms.
	 */
	private static final double ONE_BIT_MILLIS = ONE_PULSE_CYCLES * 2 * CYCLE_MILLIS;
	private static final double LEADER_MILLIS = LEADER_PULSE_CYCLES * 2 * CYCLE_MILLIS;

	// Some derived maximums
	private static final int ZERO_PULSE_PIXELS = (int) ( ZERO_PULSE_CYCLES * PIXELS_PER_CYCLE );
	/**
	 * Pulse lengths in scan pixels, truncated: 1116 for a zero pulse, 2232 for a one pulse and
	 * 2830 for a leader pulse, each several 336-pixel rows long.
	 */
	private static final int ONE_PULSE_PIXELS = (int) ( ONE_PULSE_CYCLES * PIXELS_PER_CYCLE );
	private static final int LEADER_PULSE_PIXELS = (int) ( LEADER_PULSE_CYCLES * PIXELS_PER_CYCLE );

	/**
	 * Pulse count times one pulse (half a pair): 8064 × 1.239 / 2 truncates to 4995 ms before a
	 * header, and 2168 × 1.239 / 2 to 1342 ms before data.
	 */
	private static final long HEADER_LEADER_DURATION = (long) ( HEADER_LEADER_PULSES * LEADER_MILLIS / 2 );
	private static final long DATA_LEADER_DURATION = (long) ( DATA_LEADER_PULSES * LEADER_MILLIS / 2 );

	// Byte loading time table (ms)
	private static final double []mByteCPUTime = new double[ 256 ];
	static {
		// Generate byte CPU time table
		for ( int i = 0 ; i < 256 ; ++i ) {
			// mByteCPUTime[i] sums the bit times of i from the top bit down; 0x00 costs 8 × 0.489
			// ≈ 3.91 ms, 0xFF ≈ 7.82 ms and 0x03 ≈ 4.89 ms. Loaders index it with byte & 0xFF so
			// negative bytes map to entries 128 to 255.
			double cpuTime = 0.0;
			for ( int b = 0x80 ; b > 0 ; b >>= 1 ) {
				cpuTime += (i & b) == 0 ? ZERO_BIT_MILLIS : ONE_BIT_MILLIS;
			}
			mByteCPUTime[ i ] = cpuTime;
		}
	}

	// Spectrum font from character 32 on (8 lines per character, one hex digit per pixel)
	private static final int []mSpectrumFont = {
		0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
		0x00000000, 0x00010000, 0x00010000, 0x00010000, 0x00010000, 0x00000000, 0x00010000, 0x00000000,
		0x00000000, 0x00100100, 0x00100100, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
		0x00000000, 0x00100100, 0x01111110, 0x00100100, 0x00100100, 0x01111110, 0x00100100, 0x00000000,
		0x00000000, 0x00001000, 0x00111110, 0x00101000, 0x00111110, 0x00001010, 0x00111110, 0x00001000,
		0x00000000, 0x01100010, 0x01100100, 0x00001000, 0x00010000, 0x00100110, 0x01000110, 0x00000000,
		0x00000000, 0x00010000, 0x00101000, 0x00010000, 0x00101010, 0x01000100, 0x00111010, 0x00000000,
		0x00000000, 0x00001000, 0x00010000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
		0x00000000, 0x00000100, 0x00001000, 0x00001000, 0x00001000, 0x00001000, 0x00000100, 0x00000000,
		0x00000000, 0x00100000, 0x00010000, 0x00010000, 0x00010000, 0x00010000, 0x00100000, 0x00000000,
		0x00000000, 0x00000000, 0x00010100, 0x00001000, 0x00111110, 0x00001000, 0x00010100, 0x00000000,
		0x00000000, 0x00000000, 0x00001000, 0x00001000, 0x00111110, 0x00001000, 0x00001000, 0x00000000,
		0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00001000, 0x00001000, 0x00010000,
		0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00111110, 0x00000000, 0x00000000, 0x00000000,
		0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00011000, 0x00011000, 0x00000000,
		0x00000000, 0x00000000, 0x00000010, 0x00000100, 0x00001000, 0x00010000, 0x00100000, 0x00000000,
		0x00000000, 0x00111100, 0x01000110, 0x01001010, 0x01010010, 0x01100010, 0x00111100, 0x00000000,
		0x00000000, 0x00011000, 0x00101000, 0x00001000, 0x00001000, 0x00001000, 0x00111110, 0x00000000,
		0x00000000, 0x00111100, 0x01000010, 0x00000010, 0x00111100, 0x01000000, 0x01111110, 0x00000000,
		0x00000000, 0x00111100, 0x01000010, 0x00001100, 0x00000010, 0x01000010, 0x00111100, 0x00000000,
		0x00000000, 0x00001000, 0x00011000, 0x00101000, 0x01001000, 0x01111110, 0x00001000, 0x00000000,
		0x00000000, 0x01111110, 0x01000000, 0x01111100, 0x00000010, 0x01000010, 0x00111100, 0x00000000,
		0x00000000, 0x00111100, 0x01000000, 0x01111100, 0x01000010, 0x01000010, 0x00111100, 0x00000000,
		0x00000000, 0x01111110, 0x00000010, 0x00000100, 0x00001000, 0x00010000, 0x00010000, 0x00000000,
		0x00000000, 0x00111100, 0x01000010, 0x00111100, 0x01000010, 0x01000010, 0x00111100, 0x00000000,
		0x00000000, 0x00111100, 0x01000010, 0x01000010, 0x00111110, 0x00000010, 0x00111100, 0x00000000,
		0x00000000, 0x00000000, 0x00000000, 0x00010000, 0x00000000, 0x00000000, 0x00010000, 0x00000000,
		0x00000000, 0x00000000, 0x00010000, 0x00000000, 0x00000000, 0x00010000, 0x00010000, 0x00100000,
		0x00000000, 0x00000000, 0x00000100, 0x00001000, 0x00010000, 0x00001000, 0x00000100, 0x00000000,
		0x00000000, 0x00000000, 0x00000000, 0x00111110, 0x00000000, 0x00111110, 0x00000000, 0x00000000,
		0x00000000, 0x00000000, 0x00010000, 0x00001000, 0x00000100, 0x00001000, 0x00010000, 0x00000000,
		0x00000000, 0x00111100, 0x01000010, 0x00000100, 0x00001000, 0x00000000, 0x00001000, 0x00000000,
		0x00000000, 0x00111100, 0x01001010, 0x01010110, 0x01011110, 0x01000000, 0x00111100, 0x00000000,
		0x00000000, 0x00111100, 0x01000010, 0x01000010, 0x01111110, 0x01000010, 0x01000010, 0x00000000,
		0x00000000, 0x01111100, 0x01000010, 0x01111100, 0x01000010, 0x01000010, 0x01111100, 0x00000000,
		0x00000000, 0x00111100, 0x01000010, 0x01000000, 0x01000000, 0x01000010, 0x00111100, 0x00000000,
		0x00000000, 0x01111000, 0x01000100, 0x01000010, 0x01000010, 0x01000100, 0x01111000, 0x00000000,
		0x00000000, 0x01111110, 0x01000000, 0x01111100, 0x01000000, 0x01000000, 0x01111110, 0x00000000,
		0x00000000, 0x01111110, 0x01000000, 0x01111100, 0x01000000, 0x01000000, 0x01000000, 0x00000000,
		0x00000000, 0x00111100, 0x01000010, 0x01000000, 0x01001110, 0x01000010, 0x00111100, 0x00000000,
		0x00000000, 0x01000010, 0x01000010, 0x01111110, 0x01000010, 0x01000010, 0x01000010, 0x00000000,
		0x00000000, 0x00111110, 0x00001000, 0x00001000, 0x00001000, 0x00001000, 0x00111110, 0x00000000,
		0x00000000, 0x00000010, 0x00000010, 0x00000010, 0x01000010, 0x01000010, 0x00111100, 0x00000000,
		0x00000000, 0x01000100, 0x01001000, 0x01110000, 0x01001000, 0x01000100, 0x01000010, 0x00000000,
		0x00000000, 0x01000000, 0x01000000, 0x01000000, 0x01000000, 0x01000000, 0x01111110, 0x00000000,
		0x00000000, 0x01000010, 0x01100110, 0x01011010, 0x01000010, 0x01000010, 0x01000010, 0x00000000,
		0x00000000, 0x01000010, 0x01100010, 0x01010010, 0x01001010, 0x01000110, 0x01000010, 0x00000000,
		0x00000000, 0x00111100, 0x01000010, 0x01000010, 0x01000010, 0x01000010, 0x00111100, 0x00000000,
		0x00000000, 0x01111100, 0x01000010, 0x01000010, 0x01111100, 0x01000000, 0x01000000, 0x00000000,
		0x00000000, 0x00111100, 0x01000010, 0x01000010, 0x01010010, 0x01001010, 0x00111100, 0x00000000,
		0x00000000, 0x01111100, 0x01000010, 0x01000010, 0x01111100, 0x01000100, 0x01000010, 0x00000000,
		0x00000000, 0x00111100, 0x01000000, 0x00111100, 0x00000010, 0x01000010, 0x00111100, 0x00000000,
		0x00000000, 0x11111110, 0x00010000, 0x00010000, 0x00010000, 0x00010000, 0x00010000, 0x00000000,
		0x00000000, 0x01000010, 0x01000010, 0x01000010, 0x01000010, 0x01000010, 0x00111100, 0x00000000,
		0x00000000, 0x01000010, 0x01000010, 0x01000010, 0x01000010, 0x00100100, 0x00011000, 0x00000000,
		0x00000000, 0x01000010, 0x01000010, 0x01000010, 0x01000010, 0x01011010, 0x00100100, 0x00000000,
		0x00000000, 0x01000010, 0x00100100, 0x00011000, 0x00011000, 0x00100100, 0x01000010, 0x00000000,
		0x00000000, 0x10000010, 0x01000100, 0x00101000, 0x00010000, 0x00010000, 0x00010000, 0x00000000,
		0x00000000, 0x01111110, 0x00000100, 0x00001000, 0x00010000, 0x00100000, 0x01111110, 0x00000000,
		0x00000000, 0x00001110, 0x00001000, 0x00001000, 0x00001000, 0x00001000, 0x00001110, 0x00000000,
		0x00000000, 0x00000000, 0x01000000, 0x00100000, 0x00010000, 0x00001000, 0x00000100, 0x00000000,
		0x00000000, 0x01110000, 0x00010000, 0x00010000, 0x00010000, 0x00010000, 0x01110000, 0x00000000,
		0x00000000, 0x00010000, 0x00111000, 0x01010100, 0x00010000, 0x00010000, 0x00010000, 0x00000000,
		0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x11111111,
		0x00000000, 0x00011100, 0x00100010, 0x01111000, 0x00100000, 0x00100000, 0x01111110, 0x00000000,
		0x00000000, 0x00000000, 0x00111000, 0x00000100, 0x00111100, 0x01000100, 0x00111100, 0x00000000,
		0x00000000, 0x00100000, 0x00100000, 0x00111100, 0x00100010, 0x00100010, 0x00111100, 0x00000000,
		0x00000000, 0x00000000, 0x00011100, 0x00100000, 0x00100000, 0x00100000, 0x00011100, 0x00000000,
		0x00000000, 0x00000100, 0x00000100, 0x00111100, 0x01000100, 0x01000100, 0x00111100, 0x00000000,
		0x00000000, 0x00000000, 0x00111000, 0x01000100, 0x01111000, 0x01000000, 0x00111100, 0x00000000,
		0x00000000, 0x00001100, 0x00010000, 0x00011000, 0x00010000, 0x00010000, 0x00010000, 0x00000000,
		0x00000000, 0x00000000, 0x00111100, 0x01000100, 0x01000100, 0x00111100, 0x00000100, 0x00111000,
		0x00000000, 0x01000000, 0x01000000, 0x01111000, 0x01000100, 0x01000100, 0x01000100, 0x00000000,
		0x00000000, 0x00010000, 0x00000000, 0x00110000, 0x00010000, 0x00010000, 0x00111000, 0x00000000,
		0x00000000, 0x00000100, 0x00000000, 0x00000100, 0x00000100, 0x00000100, 0x00100100, 0x00011000,
		0x00000000, 0x00100000, 0x00101000, 0x00110000, 0x00110000, 0x00101000, 0x00100100, 0x00000000,
		0x00000000, 0x00010000, 0x00010000, 0x00010000, 0x00010000, 0x00010000, 0x00001100, 0x00000000,
		0x00000000, 0x00000000, 0x01101000, 0x01010100, 0x01010100, 0x01010100, 0x01010100, 0x00000000,
		0x00000000, 0x00000000, 0x01111000, 0x01000100, 0x01000100, 0x01000100, 0x01000100, 0x00000000,
		0x00000000, 0x00000000, 0x00111000, 0x01000100, 0x01000100, 0x01000100, 0x00111000, 0x00000000,
		0x00000000, 0x00000000, 0x01111000, 0x01000100, 0x01000100, 0x01111000, 0x01000000, 0x01000000,
		0x00000000, 0x00000000, 0x00111100, 0x01000100, 0x01000100, 0x00111100, 0x00000100, 0x00000110,
		0x00000000, 0x00000000, 0x00011100, 0x00100000, 0x00100000, 0x00100000, 0x00100000, 0x00000000,
		0x00000000, 0x00000000, 0x00111000, 0x01000000, 0x00111000, 0x00000100, 0x01111000, 0x00000000,
		0x00000000, 0x00010000, 0x00111000, 0x00010000, 0x00010000, 0x00010000, 0x00001100, 0x00000000,
		0x00000000, 0x00000000, 0x01000100, 0x01000100, 0x01000100, 0x01000100, 0x00111000, 0x00000000,
		0x00000000, 0x00000000, 0x01000100, 0x01000100, 0x00101000, 0x00101000, 0x00010000, 0x00000000,
		0x00000000, 0x00000000, 0x01000100, 0x01010100, 0x01010100, 0x01010100, 0x00101000, 0x00000000,
		0x00000000, 0x00000000, 0x01000100, 0x00101000, 0x00010000, 0x00101000, 0x01000100, 0x00000000,
		0x00000000, 0x00000000, 0x01000100, 0x01000100, 0x01000100, 0x00111100, 0x00000100, 0x00111000,
		0x00000000, 0x00000000, 0x01111100, 0x00001000, 0x00010000, 0x00100000, 0x01111100, 0x00000000,
		0x00000000, 0x00001110, 0x00001000, 0x00110000, 0x00001000, 0x00001000, 0x00001110, 0x00000000,
		0x00000000, 0x00001000, 0x00001000, 0x00001000, 0x00001000, 0x00001000, 0x00001000, 0x00000000,
		0x00000000, 0x01110000, 0x00010000, 0x00001100, 0x00010000, 0x00010000, 0x01110000, 0x00000000,
		0x00000000, 0x00010100, 0x00101000, 0x00000000, 0x00000000, 0x00000000, 0x00000000, 0x00000000,
		0x00111100, 0x01000010, 0x10011001, 0x10100001, 0x10100001, 0x10011001, 0x01000010, 0x00111100
	};

	/**
	 * Header template of 19 bytes sent before each screen. startLoadingHeader copies it and
	 * overwrites the ten bytes from index 2, spaces here, with up to ten characters of the file
	 * name; unused positions stay spaces.
	 */
	private static final byte[] HEADER_DATA = {
		0x00,
		0x03,
		0x20, 0x20, 0x20, 0x20, 0x20,   
		0x20, 0x20, 0x20, 0x20, 0x20,
		0x00, 0x27, 
		0x00, 0x40, 
		0x00, 0x00,
		0x7F
	};

	/**
	 * Uses an image exactly the size of the display, so both offsets are 0 and the image is
	 * TYPE_INT_RGB.
	 */
	public LoadingScreen(File[] screenShotFiles) {
		this(screenShotFiles, DISPLAY_WIDTH, DISPLAY_HEIGHT);
	}
	
	/**
	 * The default background is fully transparent black, which shows only where width or height
	 * exceeds the display.
	 */
	public LoadingScreen(File[] screenShotFiles, int width, int height) {
		this(screenShotFiles, width, height, new Color( 0, 0, 0, 0 ));
	}

	/** backColour fills the image around the display. */
	public LoadingScreen(File[] screenShotFiles, int width, int height, Color backColour) {

		// Kept by reference; it is not read until the first header starts, after the initial
		// waiting phase.
		mScrFiles = screenShotFiles;

		// Center loading display inside requested panel size
		mXOffset = (width - DISPLAY_WIDTH) / 2;
		// Width and height must be at least 336 and 272: smaller values make the offsets negative,
		// and the first fillRect then writes outside the raster and throws. An odd surplus rounds
		// down, e.g. width 401 gives mXOffset 32.
		mYOffset = (height - DISPLAY_HEIGHT) / 2;

		mScreenImageWidth = width;
		mScreenImageHeight = height;
		int imageType = BufferedImage.TYPE_INT_RGB;
		// Any surplus area switches to ARGB so that backColour's alpha, transparent by default, is
		// kept around the display.
		if ( mXOffset + mYOffset > 0 ) {
			imageType = BufferedImage.TYPE_INT_ARGB;
		}
		// Transparent background, if screen not filled completely
		mScreenImage = new BufferedImage( width, height, imageType ); 
		// Must come after the image exists and before any fill, since every drawing call uses the
		// elements built here for this image's ColorModel.
		getColorElements();

		// Draw background
		Graphics g = mScreenImage.getGraphics();
		// Goes through Graphics rather than the raster because backColour need not be one of the
		// 16 palette colours.
		g.setColor( backColour );
		g.fillRect( 0, 0, mScreenImageWidth, mScreenImageHeight );
		
		// Initialize loading screen
		clearScreen( COLOUR_INDEX_WHITE );
		// Pretending a screen has just finished lets nextMode start the normal cycle: the
		// 10-toggle header wait with a red border.
		mMode = MODE_LOADING_SCREEN;
		nextMode();
	}
	
	/**
	 * Converts each palette Color to the pixel representation of mScreenImage once, so fillRect
	 * and drawByte can call setDataElements per pixel without converting colours each time.
	 */
	private void getColorElements() {
		ColorModel cm = mScreenImage.getColorModel();
		mColourElements = new Object[ mColours.length ];
		for ( int i = 0 ; i < mColourElements.length ; ++i ) {
			mColourElements[ i ] = cm.getDataElements( mColours[ i ].getRGB(), null );
		}
	}

	// Fills whole display with specified colour
	private void clearScreen(int colourIndex) {
		// Display coordinates: (0,0) is the top-left corner of the border; fillRect adds the
		// offsets.
		fillRect( 0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT, colourIndex );
	}

	/** The image that paint() draws into. */
	public BufferedImage getImage() {
		// The same object that paint() changes in place and returns.
		return mScreenImage;
	}

	/**
	 * The caller drives the animation by calling this repeatedly; each call does only the work due
	 * by now. MODE_EXECUTION_ERROR has no case, so after an error every call returns the image
	 * unchanged.
	 */
	public BufferedImage paint() {
		try {
			switch ( mMode ) {
				case MODE_WAITING_HEADER:
				case MODE_WAITING_SCREEN:
					flashBorder();
					break;
				case MODE_LEADER_HEADER:
				case MODE_LEADER_SCREEN:
					leader();
					break;
				case MODE_LOADING_HEADER:
					loadHeader();
					break;
				case MODE_LOADING_SCREEN:
					loadScreen();
					break;
				case MODE_LOADING_ERROR:
					loadingError();
					break;
			}
		} catch ( Exception exc ) {
			// Any runtime exception from a phase, including one from picking a file or trimming
			// its name, replaces the display with the exception text and stops the cycle.
			startExecutionError( exc.toString() );
			exc.printStackTrace();
		}
		return mScreenImage;
	}

	/**
	 * Starts the phase after the current one through its start method, which sets mMode: header
	 * wait, header leader, header, data wait, data leader, data, then header wait again; a loading
	 * error also leads to the header wait. A mode with no case leaves everything unchanged.
	 */
	private void nextMode() {
		switch ( mMode ) {
			case MODE_WAITING_HEADER:
				startLeader( MODE_LEADER_HEADER, HEADER_LEADER_DURATION );
				break;
			case MODE_WAITING_SCREEN:
				startLeader( MODE_LEADER_SCREEN, DATA_LEADER_DURATION );
				break;
			case MODE_LEADER_HEADER:
				startLoadingHeader();
				break;
			case MODE_LEADER_SCREEN:
				startLoadingScreen();
				break;
			case MODE_LOADING_HEADER:
				startWaiting( MODE_WAITING_SCREEN, WAITING_SCREEN_FLASH );
				break;
			case MODE_LOADING_SCREEN:
				startWaiting( MODE_WAITING_HEADER, WAITING_HEADER_FLASH );
				break;
			case MODE_LOADING_ERROR:
				startWaiting( MODE_WAITING_HEADER, WAITING_HEADER_FLASH );
				break;
		}
	}

	/**
	 * Reached when the header leader ends: picks a random file, reads it into mScrData, builds
	 * mHeaderData from its name and starts the header phase timed from now.
	 */
	private void startLoadingHeader() {

		// Read one random screen now
		try {
			// An empty array makes nextInt throw, which paint turns into the execution error
			// screen.
			mLoadingScreen = mRandom.nextInt( mScrFiles.length );
			try ( InputStream is = new FileInputStream( mScrFiles[ mLoadingScreen ] ) ) {
				// Reads until the buffer is full or a read returns no data. A file shorter than
				// 6912 bytes leaves the tail of mScrData holding the previous screen's bytes,
				// zeros the first time; bytes beyond 6912 are not read.
				for ( int read = is.read( mScrData ), total = read ; total < mScrData.length && read > 0 ; total += read ) {
					read = is.read( mScrData, total, mScrData.length - total );
				}
			}
		} catch ( IOException exc ) {
			// Only I/O failures are caught here; they end the cycle on the error screen, and
			// return skips the header setup.
			startExecutionError( exc.toString() );
			return;
		}

		// Create header data with correct filename now
		System.arraycopy( HEADER_DATA, 0, mHeaderData, 0, HEADER_DATA.length );
		String name = mScrFiles[ mLoadingScreen ].getName();
		// Drops the last four characters and keeps at most ten, e.g. "example.scr" becomes
		// "example". A name shorter than four characters gives a negative end index and substring
		// throws.
		name = name.substring( 0, Math.min( name.length() - 4, 10 ) );
		// This String.getBytes form copies the low eight bits of each char into mHeaderData
		// starting at index 2, over the template's ten spaces.
		name.getBytes( 0, name.length(), mHeaderData, 2 );

		// Initialize loading state
		mLastUpdateTime = System.currentTimeMillis();
		mMode = MODE_LOADING_HEADER;
		mCPUTime = 0.0;
		mCurrentByte = 0;
	}

	/**
	 * Starts a border-flashing pause: paints the border red, then flashBorder toggles it once per
	 * BORDER_FLASH_DURATION until flashes toggles have run.
	 */
	private void startWaiting(int mode, int flashes) {
		// Parameters
		mFlashCount = flashes;
		// Display border
		fillBorder( COLOUR_INDEX_RED );
		// Initialize loading state
		mLastUpdateTime = System.currentTimeMillis();
		mMode = mode;
	}

	/** Draws border around main screen view. */
	private void fillBorder(int colourIndex) {
		// Top and bottom bands span the full width and the side bands cover only the 192 rows
		// between them, so no pixel is painted twice.
		fillRect( 0, 0, DISPLAY_WIDTH, BORDER_WIDTH, colourIndex );
		fillRect( 0, DISPLAY_HEIGHT - BORDER_WIDTH, DISPLAY_WIDTH, BORDER_WIDTH, colourIndex );
		fillRect( 0, BORDER_WIDTH, BORDER_WIDTH, SCREEN_HEIGHT, colourIndex );
		fillRect( BORDER_RIGHT, BORDER_WIDTH, BORDER_WIDTH, SCREEN_HEIGHT, colourIndex );
	}

	/** Fills rectangle of screen graphics with specified colour. */
	private void fillRect(int x, int y, int w, int h, int colourIndex) {
		// Writes pixel by pixel through the raster; x and y are display coordinates and the
		// offsets are added here. Nothing is clipped, so every rectangle must lie inside the
		// image.
		WritableRaster wr = mScreenImage.getRaster();
		final int startY = mYOffset + y;
		final int endY = mYOffset + y + h;
		Object colourElements = mColourElements[ colourIndex ];
		for ( int sy = startY ; sy < endY ; ++sy ) {
			int startX = mXOffset + x;
			int endX = mXOffset + x + w;
			for ( int sx = startX ; sx < endX ; ++sx ) {
				wr.setDataElements( sx, sy, colourElements );
			}
		}
	}

	/** Starts leader mode. */
	private void startLeader(int mode, long duration) {
		// Initialize border drawing
		mBordersDrawn = 0;
		// Both leaders and the data phase restart the border scan at display pixel (0,0).
		mBorderStripeX = mBorderStripeY = 0;
		// Initialize leader state
		mLastUpdateTime = System.currentTimeMillis();
		mLeaderDuration = duration;
		// The leader's simulated time counts from zero against the elapsed time since
		// mLastUpdateTime, set just above.
		mCPUTime = 0.0;
		// Next mode
		mMode = mode;
	}

	/** Starts actual screen loading mode. */
	private void startLoadingScreen() {
		// Initialize border drawing
		mBordersDrawn = 0;
		// Restarts the stripe scan so data stripes begin at the top-left corner after the leader.
		mBorderStripeX = mBorderStripeY = 0;
		// Initialize loading state
		mLastUpdateTime = System.currentTimeMillis();
		mCPUTime = 0.0;
		mMode = MODE_LOADING_SCREEN;
		mCurrentByte = 0;
	}

	/** Loading has failed for random reason. */
	private void startLoadingError() {
		// Empty status area
		fillRect( BORDER_WIDTH, DISPLAY_HEIGHT - BORDER_WIDTH - 16, SCREEN_WIDTH, 16, COLOUR_INDEX_WHITE );
		// Draw border
		fillBorder( COLOUR_INDEX_WHITE );
		// Draw Spectrum's error message
		drawString( "R Tape loading error, 0:1", 0, SCREEN_HEIGHT - 8 );
		// Initialize loading state
		mLastUpdateTime = System.currentTimeMillis();
		// Timing for the 20 s pause starts here. The message was drawn in screen coordinates at
		// row 184, inside the 16-row strip just cleared (display rows 216 to 231), so loadingError
		// clearing that strip removes it.
		mMode = MODE_LOADING_ERROR;
	}

	/**
	 * Shows message at the top-left of a white main area with a white border and sets a mode paint
	 * never handles, so the display freezes. Messages longer than 32 characters wrap onto
	 * following text rows.
	 */
	private void startExecutionError(String message) {
		clearScreen( COLOUR_INDEX_WHITE );
		fillBorder( COLOUR_INDEX_WHITE );
		mErrorMessage = message;
		if ( mErrorMessage != null ) {
			drawString( mErrorMessage, 0, 0 );
		}
		mMode = MODE_EXECUTION_ERROR;
	}

	/**
	 * Flashing cells keep swapping on every call, but the border toggles only once
	 * BORDER_FLASH_DURATION has passed since the last toggle. The first toggle after
	 * startWaiting's red fill is cyan only when mRed is false.
	 */
	private void flashBorder() {
		// Flash flashing cells
		long currentTime = System.currentTimeMillis();
		flashCells( currentTime );
		if ( currentTime - mLastUpdateTime < BORDER_FLASH_DURATION ) {
			return;
		}
		// Proceed...
		mLastUpdateTime = currentTime;
		fillBorder( mRed ? COLOUR_INDEX_RED : COLOUR_INDEX_CYAN );
		mRed = ! mRed;
		// Pre-decrement: with 10 flashes nextMode runs on the tenth toggle, about 10 s after the
		// wait began.
		if ( --mFlashCount == 0 ) {
			nextMode();
		}
	}

	/**
	 * Catches up on pulse pairs: each loop pass draws one cyan and red pair and adds
	 * LEADER_MILLIS, so 40 ms after the start about 33 pairs have been drawn in total, whatever
	 * the call rate.
	 */
	private void leader() {
		// Update border
		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - mLastUpdateTime;
		while ( mCPUTime < elapsed ) {
			drawLeaderBorder();
			mCPUTime += LEADER_MILLIS;
		}
		// Flash flashing cells
		flashCells( currentTime );
		// Mode finished?
		if ( elapsed > mLeaderDuration ) {
			nextMode();
		}
	}

	/**
	 * Same catch-up scheme per byte: each header byte draws sixteen border stripes, two per bit,
	 * and adds its table time.
	 */
	private void loadHeader() {
		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - mLastUpdateTime;
		// Read as many bytes as needed
		for ( ; mCPUTime < elapsed && mCurrentByte < mHeaderData.length ; ) {
			byte currentByte = mHeaderData[ mCurrentByte ];
			drawLoadingBorder( currentByte );
			// & 0xFF maps negative byte values to table entries 128 to 255.
			mCPUTime += mByteCPUTime[ currentByte & 0xFF ];
			++mCurrentByte;
		}
		// All bytes loaded? Show the name and wait for the screen
		if ( mCurrentByte == mHeaderData.length ) {
			clearScreen( COLOUR_INDEX_WHITE );
			// Cleared here, as the old picture is wiped, rather than when the data starts.
			mFlashingCells.clear();
			String name = mScrFiles[ mLoadingScreen ].getName();
			// Same trimming rule as in startLoadingHeader.
			name = name.substring( 0, Math.min( name.length() - 4, 10 ) );
			// Drawn on the second text row (y 8) in screen coordinates.
			drawString( "Bytes: " + name, 0, 8 );
			nextMode();
		}
	}

	/** Perform relatively small steps (time-wise), but as many of them as possible. */
	private void loadScreen() {
		// Elapsed time counts from startLoadingScreen; the loop stops as soon as simulated time
		// catches up or the data runs out.
		long currentTime = System.currentTimeMillis();
		long elapsed = currentTime - mLastUpdateTime;
		// Read as many bytes as needed
		for ( ; mCPUTime < elapsed && mCurrentByte < mScrData.length ; ) {
			// Read one byte from the screen shot
			byte currentByte = mScrData[ mCurrentByte ];
			// The first 6144 bytes are bitmap, drawn black on white at once; the last 768 are
			// attributes that recolour whole 8 × 8 cells from the bitmap already in mScrData, so
			// the bitmap must come first in the file.
			if ( mCurrentByte < 6 * 1024 ) {
				// Bitmap addressing: bits 0 to 4 give the byte column, bits 11 and 12 the third of
				// the screen (64 rows each), bits 5 to 7 the character row inside it (8 rows each)
				// and bits 8 to 10 the pixel row inside the character.
				int xPos = ( mCurrentByte & 0x1F) * 8;
				// E.g. offset 0x0821 gives x = 1 × 8 = 8 and y = 64 + 8 + 0 = 72, while 0x0121
				// lands at x 8, y 9.
				int yPos = 
					(( mCurrentByte & 0x1800 ) >> 5) + ((mCurrentByte & 0xE0) >> 2) + ((mCurrentByte & 0x700) >> 8);
				drawByte( xPos, yPos, mColourElements[ COLOUR_INDEX_BLACK ], mColourElements[ COLOUR_INDEX_WHITE ], currentByte );
			}
			else {
				// Attribute index 0 to 767 maps to a cell: column att & 0x1F and row att >> 5,
				// converted to pixel x and y.
				int attByte = mCurrentByte - 6 * 1024;
				int xPos = ( attByte & 0x1F) << 3;
				int yPos = ( attByte & 0xFE0 ) >> 2;
				// Rebuilds the bitmap offset of the cell's top pixel row from y: for y 72 and x 8,
				// (64 << 5) + (8 << 2) + 1 = 2081 = 0x0821, matching the example above.
				int memByte = ((yPos & 0xC0) << 5) + ((yPos & 0x3F) << 2) + (xPos >> 3);
				// Ink is bits 0 to 2, paper bits 3 to 5, and bit 6 adds 8 to both to pick the
				// brighter colours; e.g. 0x4E gives ink 6 + 8 = 14 and paper 1 + 8 = 9.
				Object inkElements   = mColourElements[ ((currentByte & 0x07) + ((currentByte & 0x40) >> 3)) ];
				Object paperElements = mColourElements[ ((currentByte & 0x78) >> 3) ];
				drawCell( xPos, yPos, inkElements, paperElements, memByte );
				// Bit 7 marks a flashing cell; it is drawn normally now and swapped later by
				// flashCells.
				if ( (currentByte & 0x80) != 0 ) {
					// Save flashing cell
					mFlashingCells.add( new FlashingCell( xPos, yPos, inkElements, paperElements, memByte ) );
				}
				// Called per attribute byte so flashing continues during the attribute phase;
				// flashCells itself limits swaps to one per 500 ms.
				flashCells( currentTime );
			}
			// Every byte, bitmap or attribute, also draws its sixteen border stripes.
			drawLoadingBorder( currentByte );
			mCPUTime += mByteCPUTime[ currentByte & 0xFF ];
			++mCurrentByte;
		}
		// All bytes loaded? Return to loading screen
		if ( mCurrentByte == mScrData.length ) {
			nextMode();
		}
		// Random loading error (R Tape loading error)
		else if ( mRandom.nextInt( LOADING_ERROR_CHANCE ) == 0 ) {
			startLoadingError();
		}
	}

	/**
	 * Waits out ERROR_DURATION from startLoadingError, then wipes the message strip and resumes at
	 * the header wait; the partly loaded picture stays on screen.
	 */
	private void loadingError() {
		if ( System.currentTimeMillis() - mLastUpdateTime > ERROR_DURATION ) {
			// Ensure that error message is cleared
			fillRect( BORDER_WIDTH, DISPLAY_HEIGHT - BORDER_WIDTH - 16, SCREEN_WIDTH, 16, COLOUR_INDEX_WHITE );
			// Next mode
			nextMode();
		}
	}
	
	/**
	 * Redraws every stored cell from mScrData when more than 500 ms have passed since the last
	 * swap; mFlashInverse alternates so the cells switch between normal and exchanged ink and
	 * paper.
	 */
	private void flashCells(long currentTime) {
		if ( currentTime - mLastFlashTime > CELL_FLASH_DURATION ) {
			// Flash flashing cells
			for ( int i = 0 ; i < mFlashingCells.size() ; ++i ) {
				FlashingCell cell = (FlashingCell) mFlashingCells.get( i );
				if ( mFlashInverse ) {
					drawCell( cell.mX, cell.mY, cell.mPaperElements, cell.mInkElements, cell.mDataOffset );
				}
				else {
					drawCell( cell.mX, cell.mY, cell.mInkElements, cell.mPaperElements, cell.mDataOffset );
				}
			}
			mLastFlashTime = currentTime;
			mFlashInverse = ! mFlashInverse;
		}
	}
	
	/** Draws single byte at the specified x,y position, using specified colours. */
	private void drawByte(int x, int y, Object inkElements, Object paperElements, int value, int maskShift, int maskInit) {
		// Plots one pixel per mask step from left to right at screen coordinates (x, y), adding
		// the border and offsets: mask 128 with shift 1 tests eight bits, and mask 0x10000000 with
		// shift 4 tests the eight hex digits of a font row.
		WritableRaster wr = mScreenImage.getRaster();
		int sx = mXOffset + BORDER_WIDTH + x;
		int sy = mYOffset + BORDER_WIDTH + y;
		for ( int m = maskInit ; m > 0 ; m >>= maskShift, ++sx ) {
			wr.setDataElements( sx, sy, (value & m) == 0 ? paperElements : inkElements );
		}
	}

	/**
	 * Plain bitmap byte: bit 7 is the leftmost pixel.
	 */
	private void drawByte(int x, int y, Object inkElements, Object paperElements, int value) {
		drawByte( x, y, inkElements, paperElements, value, 1, 128 );
	}

	/**
	 * Draws the eight pixel rows of one cell; successive rows of a cell sit 256 bytes apart in the
	 * bitmap, so memOffset + r × 256 walks down the cell.
	 */
	private void drawCell(int x, int y, Object inkElements, Object paperElements, int memOffset) {
		for ( int r = 0 ; r < 8 ; ++r ) {
			drawByte( x, y + r, inkElements, paperElements, mScrData[ memOffset + r * 256 ], 1, 128 );
		}
	}

	/** Draws one byte loaded from the source, using border. */
	private void drawLoadingBorder(int value) {
		// Each bit becomes a blue stripe then a yellow stripe of its pulse length, shifted by a
		// random −20 to +19 pixels.
		for ( int m = 0x80 ; m > 0 ; m >>= 1 ) {
			int stripeWidth = (value & m) == 0 ? ZERO_PULSE_PIXELS : ONE_PULSE_PIXELS;
			drawBorderStripe( stripeWidth + mRandom.nextInt( 40 ) - 20, mColourElements[ COLOUR_INDEX_BLUE ] );
			drawBorderStripe( stripeWidth + mRandom.nextInt( 40 ) - 20, mColourElements[ COLOUR_INDEX_YELLOW ] );
		}
	}

	/** Draws always similar leader line. */
	private void drawLeaderBorder() {
		// Leader stripes use the same random shift as data stripes, but in cyan and red and always
		// from the 2830-pixel leader length.
		int stripeWidth = LEADER_PULSE_PIXELS;
		// Small random offset prevents line from dominating visually too much
		drawBorderStripe( stripeWidth + mRandom.nextInt( 40 ) - 20, mColourElements[ COLOUR_INDEX_CYAN ] );
		drawBorderStripe( stripeWidth + mRandom.nextInt( 40 ) - 20, mColourElements[ COLOUR_INDEX_RED ] );
	}

	/** Draws pulse to border area - or to main screen area (overwriting previous content). */
	private void drawBorderStripe(int start, int end, int y, Object colourElements) {
		// Draws the span from start up to but not including end on display row y; callers keep end
		// within DISPLAY_WIDTH.
		WritableRaster wr = mScreenImage.getRaster();
		int sStart = start + mXOffset;
		int sEnd = end + mXOffset;
		int sy = y + mYOffset;
		// Draw line
		for ( int sx = sStart; sx < sEnd; ++sx ) {
			wr.setDataElements( sx, sy, colourElements );
		}
	}

	/** Handles drawing of single pulse to border area. */
	private void drawBorderStripe(int stripeWidth, Object colourElements) {
		// Lays the stripe along a row-by-row scan of the whole display, continuing from the
		// position the previous stripe left, and paints only border pixels; the main area is
		// skipped but still counts towards the length. E.g. a 1116-pixel stripe from (0,0) fills
		// rows 0 to 2 and 108 pixels of row 3.
		int lineWidth = 0;
		while ( stripeWidth > 0 ) {
			// Determine where current stripe part ends
			lineWidth = DISPLAY_WIDTH - mBorderStripeX;
			if ( lineWidth > stripeWidth ) {
				lineWidth = stripeWidth;
			}
			stripeWidth -= lineWidth;
			// Beyond main screen area?
			if ( mBorderStripeY < BORDER_WIDTH || mBorderStripeY >= BORDER_BOTTOM ) {
				drawBorderStripe( mBorderStripeX, mBorderStripeX + lineWidth, mBorderStripeY, colourElements );
			}
			// Handle left border
			else {
				// Inside the main rows only x < 40 and x ≥ 296 are painted; a span crossing the
				// whole row is split into both pieces.
				int end = mBorderStripeX + lineWidth;
				if ( mBorderStripeX < BORDER_WIDTH ) {
					int leftEnd = end < BORDER_WIDTH ? end : BORDER_WIDTH;
					drawBorderStripe( mBorderStripeX, leftEnd, mBorderStripeY, colourElements );
				}
				// Handle right border
				if ( end >= BORDER_RIGHT ) {
					int rightStart = mBorderStripeX >= BORDER_RIGHT ? mBorderStripeX : BORDER_RIGHT;
					drawBorderStripe( rightStart, end, mBorderStripeY, colourElements );
				}
			}
			// Next row?
			if ( stripeWidth > 0 ) {
				mBorderStripeX = 0;
				++ mBorderStripeY;
				if ( mBorderStripeY >= DISPLAY_HEIGHT ) {
					++mBordersDrawn;
					mBorderStripeY = 0;
				}
			}
		}
		// Only the last part's width is added, since earlier parts ended their rows. If that part
		// exactly fills a row, X becomes 336; the next call then gets lineWidth 0, draws nothing
		// and moves down a row before continuing.
		mBorderStripeX += lineWidth;
	}
	
	/** Draws string to main area of the screen. */
	private void drawString(String str, int x, int y) {
		// Draws eight-pixel-wide characters in black on white at screen coordinates, moving back
		// to column x and down 8 rows each time xPos reaches 256.
		int xPos = x, yPos = y;
		for ( int i = 0 ; i < str.length() ; ++i ) {
			// Characters below 32 and above 127 are not in the font table, and are drawn as '?'.
			char c = str.charAt( i );
			// Each character uses eight ints of mSpectrumFont starting at (c − 32) × 8; e.g. 'A'
			// (65) starts at 264.
			int off = ((c < 32 || c > 127 ? '?' : c) - 32) * 8;
			for ( int v = 0 ; v < 8 ; ++v ) {
				drawByte( xPos, yPos + v, mColourElements[ COLOUR_INDEX_BLACK ], mColourElements[ COLOUR_INDEX_WHITE ], mSpectrumFont[ off + v ], 4, 0x10000000 );
			}
			xPos += 8;
			// Every caller passes x = 0, so xPos reaches 256 exactly after 32 characters.
			if ( xPos == SCREEN_WIDTH ) {
				xPos = x;
				yPos += 8;
			}
		}
	}

	// Flashing cell in one screen
	private class FlashingCell {
		/**
		 * Everything needed to redraw a flashing cell with its colours exchanged: its pixel
		 * position, its two colours as raster elements and the bitmap offset of its top pixel row.
		 */
		int mX, mY;
		Object mInkElements, mPaperElements;
		int mDataOffset;
		FlashingCell(int x, int y, Object inkElements, Object paperElements, int dataOffset) {
			mX = x;
			mY = y;
			mInkElements = inkElements;
			mPaperElements = paperElements;
			mDataOffset = dataOffset;
		}
	}

}
