package sh.specsaver;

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
 * 'Accurate' loading screen implementation that loads a file at the same speed 
 * as a Spectrum would and puts a corresponding border on the screen.
 */
public final class LoadingScreen2
{
    // Finite state machine modes
    private static final int MODE_WAITING_HEADER   = 0;
    private static final int MODE_WAITING_SCREEN   = 1;
    private static final int MODE_LEADER_HEADER    = 2;
    private static final int MODE_LEADER_SCREEN    = 3;
    private static final int MODE_LOADING_HEADER   = 4;
    private static final int MODE_LOADING_SCREEN   = 5;
    private static final int MODE_LOADING_ERROR    = 6;
    
    private static final int MODE_EXECUTION_ERROR  = 999;

    // Some constants for various FSM mode durations
    private static final int HEADER_DURATION       = 250;
    private static final int BORDER_FLASH_DURATION = 1000;
    private static final int CELL_FLASH_DURATION   = 500;
    private static final int ERROR_DURATION        = 20000;
    private static final int WAITING_HEADER_FLASH  = 10;
    private static final int WAITING_SCREEN_FLASH  = 2;
    
    private static final int LOADING_ERROR_CHANCE  = 100000;

    private static final int SCREEN_WIDTH          = 256;
    private static final int SCREEN_HEIGHT         = 192;
    private static final int BORDER_WIDTH          = 40;

    // Width and height of the full screen
    private static final int DISPLAY_WIDTH = SCREEN_WIDTH + (BORDER_WIDTH * 2);
    private static final int DISPLAY_HEIGHT = SCREEN_HEIGHT + (BORDER_WIDTH * 2);
    
    private static final int BORDER_RIGHT = DISPLAY_WIDTH  - BORDER_WIDTH;
    private static final int BORDER_BOTTOM = DISPLAY_HEIGHT - BORDER_WIDTH;
    
    // Current mode of the FSM
    private int  mMode = MODE_WAITING_HEADER;
    
    // Number of times to flash the border in the current state
    private int  mFlashCount = 0;
    
    // Current border colour if flashing
    private boolean mRed = false;
    
    // List of screenshot files to load
    private File[]  mScrFiles = null;
    
    // Screenshot data, and header data for emulated load command
    private byte[]  mScrData = new byte[6912];
    private byte[]  mHeaderData = new byte[19];
    
    // Error message if an execution error occurred
    private String  mErrorMessage = null;
    
    // Currently selected byte in the array being loaded
    private int     mCurrentByte = 0;
    
    // Current CPU cycle counter
    private double  mCPUTime = 0;
    
    // Screen buffer image and surrounding dimensions in total image
    private BufferedImage   mScreenImage = null;
    private int             mScreenImageWidth = 0;
    private int             mScreenImageHeight = 0;
    private int             mXOffset = 0;
    private int             mYOffset = 0;

    // Random number generator
    private Random  mRandom = new Random();

    // Millisecond times for various delays, all counted in 'real world' time.
    private long    mLastUpdateTime = 0;
    private long    mLeaderDuration = 0;
    private long    mLastFlashTime = 0;
    
    // Currently selected loading screen index
    private int     mLoadingScreen = 0;
    
    // List of all flashing cells
    private List    mFlashingCells = new ArrayList();
    
    // Cell flash state and current border stripe position
    private boolean mFlashInverse = false;
    private int     mBorderStripeX = 0;
    private int     mBorderStripeY = 0;
    private int     mBordersDrawn = 0;
    
    // AWT elements for colours 0-7 and bright 0-7
    private Object[]    mColourElements; 
    private static final Color[]  mColours = new Color[] 
    {
        new Color(0x00, 0x00, 0x00, 255), 
        new Color(0x00, 0x00, 0xb8, 255), 
        new Color(0xb8, 0x00, 0x00, 255), 
        new Color(0xb8, 0x00, 0xb8, 255), 
        new Color(0x00, 0xb8, 0x00, 255), 
        new Color(0x00, 0xb8, 0xb8, 255), 
        new Color(0xb8, 0xb8, 0x00, 255), 
        new Color(0xb8, 0xb8, 0xb8, 255), 
        new Color(0x00, 0x00, 0x00, 255), 
        new Color(0x00, 0x00, 0xd8, 255), 
        new Color(0xd8, 0x00, 0x00, 255), 
        new Color(0xd8, 0x00, 0xd8, 255), 
        new Color(0x00, 0xd8, 0x00, 255), 
        new Color(0x00, 0xd8, 0xd8, 255), 
        new Color(0xd8, 0xd8, 0x00, 255), 
        new Color(0xd8, 0xd8, 0xd8, 255), 
    };
    
    // Indices of standard colours in mColourElements
    private static final int COLOUR_INDEX_BLACK = 0;
    private static final int COLOUR_INDEX_BLUE = 1;
    private static final int COLOUR_INDEX_RED = 2;
    private static final int COLOUR_INDEX_CYAN = 5;
    private static final int COLOUR_INDEX_YELLOW = 6;
    private static final int COLOUR_INDEX_WHITE = 7;
    
    // Constants for accurate timing.  These actually work out to values which
    // are nicer than I thought they would be...
    private static final double CYCLES_PER_SECOND = 3.5e6;
    private static final double SCREEN_REFRESH_HZ = 50.0;
    private static final double CYCLE_MILLIS = 1000.0 / CYCLES_PER_SECOND;

    private static final double ZERO_PULSE_CYCLES = 855.0;
    private static final double ONE_PULSE_CYCLES = 1710.0;
    private static final double LEADER_PULSE_CYCLES = 2168.0;

    private static final double HEADER_LEADER_PULSES = 8064.0;
	private static final double DATA_LEADER_PULSES = 2168.0;

    /**
     * One display line takes 3.5e6 / 50 / 272, about 257.4 cycles, so PIXELS_PER_CYCLE is about
     * 336 / 257.4, or 1.305.
     */
    private static final double SCREEN_LINE_CYCLES =  CYCLES_PER_SECOND / SCREEN_REFRESH_HZ / DISPLAY_HEIGHT;
    private static final double PIXELS_PER_CYCLE =  DISPLAY_WIDTH / SCREEN_LINE_CYCLES;

    /**
     * One bit is a full on-off pair, so a zero bit is 1710 cycles (about 0.489 ms) and a one bit
     * is 3420 cycles (about 0.977 ms).
     */
    private static final double ZERO_BIT_MILLIS = ZERO_PULSE_CYCLES * 2 * CYCLE_MILLIS;
    private static final double ONE_BIT_MILLIS = ONE_PULSE_CYCLES * 2 * CYCLE_MILLIS;
    private static final double LEADER_MILLIS = LEADER_PULSE_CYCLES * 2 * CYCLE_MILLIS;

    // These actually work out to neat numbers in pixels too
    private static final int ZERO_PULSE_PIXELS = (int)(PIXELS_PER_CYCLE * ZERO_PULSE_CYCLES);
    private static final int ONE_PULSE_PIXELS = (int)(PIXELS_PER_CYCLE * ONE_PULSE_CYCLES);
    private static final int LEADER_PULSE_PIXELS = (int)(PIXELS_PER_CYCLE * LEADER_PULSE_CYCLES);

    // In millis; LEADER_MILLIS covers two pulses
    private static final long HEADER_LEADER_DURATION = (long)(LEADER_MILLIS * HEADER_LEADER_PULSES / 2);
    private static final long DATA_LEADER_DURATION = (long)(LEADER_MILLIS * DATA_LEADER_PULSES / 2);
    
    // Precalculate the number of millis it'll take to load each byte value, 
    // so we don't have to do a horrible loop ever frame.
    private static final double[]   mByteCPUTime = new double[256];
    
    static
    {
        // Each entry sums eight bit times. For example, 0x00 takes about 3.91 ms and 0xFF about
        // 7.82 ms. Callers index this table with byte & 0xff, because Java bytes are signed.
        for (int i = 0; i < 256; i++)
        {
            double time = 0;
            for (int m = 128; m > 0; m >>= 1)
            {
                time += (i & m) == 0 ? ZERO_BIT_MILLIS : ONE_BIT_MILLIS;
            }
            mByteCPUTime[i] = time;
        }
    }
    
    // Font for text drawn on the screen, characters 32-127.  Four bits per
    // pixel, so each hex digit is one pixel.
    private static final int[]  mSpectrumFont = new int[]
    {
        0x00000000, 0x00000000, 0x00000000, 0x00000000,
        0x00000000, 0x00000000, 0x00000000, 0x00000000, 
        
        0x00000000, 0x00010000, 0x00010000, 0x00010000,
        0x00010000, 0x00000000, 0x00010000, 0x00000000,
        
        0x00000000, 0x00100100, 0x00100100, 0x00000000,
        0x00000000, 0x00000000, 0x00000000, 0x00000000,
        
        0x00000000, 0x00100100, 0x01111110, 0x00100100,
        0x00100100, 0x01111110, 0x00100100, 0x00000000,
        
        0x00000000, 0x00001000, 0x00111110, 0x00101000,
        0x00111110, 0x00001010, 0x00111110, 0x00001000,
        
        0x00000000, 0x01100010, 0x01100100, 0x00001000,
        0x00010000, 0x00100110, 0x01000110, 0x00000000,
        
        0x00000000, 0x00010000, 0x00101000, 0x00010000,
        0x00101010, 0x01000100, 0x00111010, 0x00000000,
        
        0x00000000, 0x00001000, 0x00010000, 0x00000000,
        0x00000000, 0x00000000, 0x00000000, 0x00000000,
        
        0x00000000, 0x00000100, 0x00001000, 0x00001000,
        0x00001000, 0x00001000, 0x00000100, 0x00000000,
        
        0x00000000, 0x00100000, 0x00010000, 0x00010000,
        0x00010000, 0x00010000, 0x00100000, 0x00000000,
        
        0x00000000, 0x00000000, 0x00010100, 0x00001000,
        0x00111110, 0x00001000, 0x00010100, 0x00000000,
        
        0x00000000, 0x00000000, 0x00001000, 0x00001000,
        0x00111110, 0x00001000, 0x00001000, 0x00000000,
        
        0x00000000, 0x00000000, 0x00000000, 0x00000000,
        0x00000000, 0x00001000, 0x00001000, 0x00010000,
        
        0x00000000, 0x00000000, 0x00000000, 0x00000000,
        0x00111110, 0x00000000, 0x00000000, 0x00000000,
        
        0x00000000, 0x00000000, 0x00000000, 0x00000000,
        0x00000000, 0x00011000, 0x00011000, 0x00000000,
        
        0x00000000, 0x00000000, 0x00000010, 0x00000100,
        0x00001000, 0x00010000, 0x00100000, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000110, 0x01001010,
        0x01010010, 0x01100010, 0x00111100, 0x00000000,
        
        0x00000000, 0x00011000, 0x00101000, 0x00001000,
        0x00001000, 0x00001000, 0x00111110, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000010, 0x00000010,
        0x00111100, 0x01000000, 0x01111110, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000010, 0x00001100,
        0x00000010, 0x01000010, 0x00111100, 0x00000000,
        
        0x00000000, 0x00001000, 0x00011000, 0x00101000,
        0x01001000, 0x01111110, 0x00001000, 0x00000000,
        
        0x00000000, 0x01111110, 0x01000000, 0x01111100,
        0x00000010, 0x01000010, 0x00111100, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000000, 0x01111100,
        0x01000010, 0x01000010, 0x00111100, 0x00000000,
        
        0x00000000, 0x01111110, 0x00000010, 0x00000100,
        0x00001000, 0x00010000, 0x00010000, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000010, 0x00111100,
        0x01000010, 0x01000010, 0x00111100, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000010, 0x01000010,
        0x00111110, 0x00000010, 0x00111100, 0x00000000,
        
        0x00000000, 0x00000000, 0x00000000, 0x00010000,
        0x00000000, 0x00000000, 0x00010000, 0x00000000,
        
        0x00000000, 0x00000000, 0x00010000, 0x00000000,
        0x00000000, 0x00010000, 0x00010000, 0x00100000,
        
        0x00000000, 0x00000000, 0x00000100, 0x00001000,
        0x00010000, 0x00001000, 0x00000100, 0x00000000,
        
        0x00000000, 0x00000000, 0x00000000, 0x00111110,
        0x00000000, 0x00111110, 0x00000000, 0x00000000,
        
        0x00000000, 0x00000000, 0x00010000, 0x00001000,
        0x00000100, 0x00001000, 0x00010000, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000010, 0x00000100,
        0x00001000, 0x00000000, 0x00001000, 0x00000000,
        
        0x00000000, 0x00111100, 0x01001010, 0x01010110,
        0x01011110, 0x01000000, 0x00111100, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000010, 0x01000010,
        0x01111110, 0x01000010, 0x01000010, 0x00000000,
        
        0x00000000, 0x01111100, 0x01000010, 0x01111100,
        0x01000010, 0x01000010, 0x01111100, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000010, 0x01000000,
        0x01000000, 0x01000010, 0x00111100, 0x00000000,
        
        0x00000000, 0x01111000, 0x01000100, 0x01000010,
        0x01000010, 0x01000100, 0x01111000, 0x00000000,
        
        0x00000000, 0x01111110, 0x01000000, 0x01111100,
        0x01000000, 0x01000000, 0x01111110, 0x00000000,
        
        0x00000000, 0x01111110, 0x01000000, 0x01111100,
        0x01000000, 0x01000000, 0x01000000, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000010, 0x01000000,
        0x01001110, 0x01000010, 0x00111100, 0x00000000,
        
        0x00000000, 0x01000010, 0x01000010, 0x01111110,
        0x01000010, 0x01000010, 0x01000010, 0x00000000,
        
        0x00000000, 0x00111110, 0x00001000, 0x00001000,
        0x00001000, 0x00001000, 0x00111110, 0x00000000,
        
        0x00000000, 0x00000010, 0x00000010, 0x00000010,
        0x01000010, 0x01000010, 0x00111100, 0x00000000,
        
        0x00000000, 0x01000100, 0x01001000, 0x01110000,
        0x01001000, 0x01000100, 0x01000010, 0x00000000,
        
        0x00000000, 0x01000000, 0x01000000, 0x01000000,
        0x01000000, 0x01000000, 0x01111110, 0x00000000,
        
        0x00000000, 0x01000010, 0x01100110, 0x01011010,
        0x01000010, 0x01000010, 0x01000010, 0x00000000,
        
        0x00000000, 0x01000010, 0x01100010, 0x01010010,
        0x01001010, 0x01000110, 0x01000010, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000010, 0x01000010,
        0x01000010, 0x01000010, 0x00111100, 0x00000000,
        
        0x00000000, 0x01111100, 0x01000010, 0x01000010,
        0x01111100, 0x01000000, 0x01000000, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000010, 0x01000010,
        0x01010010, 0x01001010, 0x00111100, 0x00000000,
        
        0x00000000, 0x01111100, 0x01000010, 0x01000010,
        0x01111100, 0x01000100, 0x01000010, 0x00000000,
        
        0x00000000, 0x00111100, 0x01000000, 0x00111100,
        0x00000010, 0x01000010, 0x00111100, 0x00000000,
        
        0x00000000, 0x11111110, 0x00010000, 0x00010000,
        0x00010000, 0x00010000, 0x00010000, 0x00000000,
        
        0x00000000, 0x01000010, 0x01000010, 0x01000010,
        0x01000010, 0x01000010, 0x00111100, 0x00000000,
        
        0x00000000, 0x01000010, 0x01000010, 0x01000010,
        0x01000010, 0x00100100, 0x00011000, 0x00000000,
        
        0x00000000, 0x01000010, 0x01000010, 0x01000010,
        0x01000010, 0x01011010, 0x00100100, 0x00000000,
        
        0x00000000, 0x01000010, 0x00100100, 0x00011000,
        0x00011000, 0x00100100, 0x01000010, 0x00000000,
        
        0x00000000, 0x10000010, 0x01000100, 0x00101000,
        0x00010000, 0x00010000, 0x00010000, 0x00000000,
        
        0x00000000, 0x01111110, 0x00000100, 0x00001000,
        0x00010000, 0x00100000, 0x01111110, 0x00000000,
        
        0x00000000, 0x00001110, 0x00001000, 0x00001000,
        0x00001000, 0x00001000, 0x00001110, 0x00000000,
        
        0x00000000, 0x00000000, 0x01000000, 0x00100000,
        0x00010000, 0x00001000, 0x00000100, 0x00000000,
        
        0x00000000, 0x01110000, 0x00010000, 0x00010000,
        0x00010000, 0x00010000, 0x01110000, 0x00000000,
        
        0x00000000, 0x00010000, 0x00111000, 0x01010100,
        0x00010000, 0x00010000, 0x00010000, 0x00000000,
        
        0x00000000, 0x00000000, 0x00000000, 0x00000000,
        0x00000000, 0x00000000, 0x00000000, 0x11111111,
        
        0x00000000, 0x00011100, 0x00100010, 0x01111000,
        0x00100000, 0x00100000, 0x01111110, 0x00000000,
        
        0x00000000, 0x00000000, 0x00111000, 0x00000100,
        0x00111100, 0x01000100, 0x00111100, 0x00000000,
        
        0x00000000, 0x00100000, 0x00100000, 0x00111100,
        0x00100010, 0x00100010, 0x00111100, 0x00000000,
        
        0x00000000, 0x00000000, 0x00011100, 0x00100000,
        0x00100000, 0x00100000, 0x00011100, 0x00000000,
        
        0x00000000, 0x00000100, 0x00000100, 0x00111100,
        0x01000100, 0x01000100, 0x00111100, 0x00000000,
        
        0x00000000, 0x00000000, 0x00111000, 0x01000100,
        0x01111000, 0x01000000, 0x00111100, 0x00000000,
        
        0x00000000, 0x00001100, 0x00010000, 0x00011000,
        0x00010000, 0x00010000, 0x00010000, 0x00000000,
        
        0x00000000, 0x00000000, 0x00111100, 0x01000100,
        0x01000100, 0x00111100, 0x00000100, 0x00111000,
        
        0x00000000, 0x01000000, 0x01000000, 0x01111000,
        0x01000100, 0x01000100, 0x01000100, 0x00000000,
        
        0x00000000, 0x00010000, 0x00000000, 0x00110000,
        0x00010000, 0x00010000, 0x00111000, 0x00000000,
        
        0x00000000, 0x00000100, 0x00000000, 0x00000100,
        0x00000100, 0x00000100, 0x00100100, 0x00011000,
        
        0x00000000, 0x00100000, 0x00101000, 0x00110000,
        0x00110000, 0x00101000, 0x00100100, 0x00000000,
        
        0x00000000, 0x00010000, 0x00010000, 0x00010000,
        0x00010000, 0x00010000, 0x00001100, 0x00000000,
        
        0x00000000, 0x00000000, 0x01101000, 0x01010100,
        0x01010100, 0x01010100, 0x01010100, 0x00000000,
        
        0x00000000, 0x00000000, 0x01111000, 0x01000100,
        0x01000100, 0x01000100, 0x01000100, 0x00000000,
        
        0x00000000, 0x00000000, 0x00111000, 0x01000100,
        0x01000100, 0x01000100, 0x00111000, 0x00000000,
        
        0x00000000, 0x00000000, 0x01111000, 0x01000100,
        0x01000100, 0x01111000, 0x01000000, 0x01000000,
        
        0x00000000, 0x00000000, 0x00111100, 0x01000100,
        0x01000100, 0x00111100, 0x00000100, 0x00000110,
        
        0x00000000, 0x00000000, 0x00011100, 0x00100000,
        0x00100000, 0x00100000, 0x00100000, 0x00000000,
        
        0x00000000, 0x00000000, 0x00111000, 0x01000000,
        0x00111000, 0x00000100, 0x01111000, 0x00000000,
        
        0x00000000, 0x00010000, 0x00111000, 0x00010000,
        0x00010000, 0x00010000, 0x00001100, 0x00000000,
        
        0x00000000, 0x00000000, 0x01000100, 0x01000100,
        0x01000100, 0x01000100, 0x00111000, 0x00000000,
        
        0x00000000, 0x00000000, 0x01000100, 0x01000100,
        0x00101000, 0x00101000, 0x00010000, 0x00000000,
        
        0x00000000, 0x00000000, 0x01000100, 0x01010100,
        0x01010100, 0x01010100, 0x00101000, 0x00000000,
        
        0x00000000, 0x00000000, 0x01000100, 0x00101000,
        0x00010000, 0x00101000, 0x01000100, 0x00000000,
        
        0x00000000, 0x00000000, 0x01000100, 0x01000100,
        0x01000100, 0x00111100, 0x00000100, 0x00111000,
        
        0x00000000, 0x00000000, 0x01111100, 0x00001000,
        0x00010000, 0x00100000, 0x01111100, 0x00000000,
        
        0x00000000, 0x00001110, 0x00001000, 0x00110000,
        0x00001000, 0x00001000, 0x00001110, 0x00000000,
        
        0x00000000, 0x00001000, 0x00001000, 0x00001000,
        0x00001000, 0x00001000, 0x00001000, 0x00000000,
        
        0x00000000, 0x01110000, 0x00010000, 0x00001100,
        0x00010000, 0x00010000, 0x01110000, 0x00000000,
        
        0x00000000, 0x00010100, 0x00101000, 0x00000000,
        0x00000000, 0x00000000, 0x00000000, 0x00000000,
        
        0x00111100, 0x01000010, 0x10011001, 0x10100001,
        0x10100001, 0x10011001, 0x01000010, 0x00111100,
    };

    // Header block sent before the screen data
    private static final byte[] HEADER_DATA = new byte[]
    {
        0x00, 0x03, 0x20, 0x20, 0x20, 0x20,
		    0x20, 0x20, 0x20, 0x20, 0x20, 0x20,

        0x00, 0x27, 0x00, 0x40, 0x00, 0x00,
		    0x7f,
    };
    
    /**
     * Constructor.
     */
    public LoadingScreen2(File[] screenShotFiles)
    {
        this(screenShotFiles, DISPLAY_WIDTH, DISPLAY_HEIGHT);
    }
    
    /**
     * Constructor
     * 
     * @param   screenShotFiles     List of files to choose from for the next
     *                              screenshot
     * 
     * @param   width               Width of the drawable area
     * @param   height              Height of the drawable area
     */
    public LoadingScreen2(File[] screenShotFiles, int width, int height)
    {
        mScrFiles = screenShotFiles;

        // Centre the Spectrum display in the drawable area
        mXOffset = (width - DISPLAY_WIDTH) / 2;
        mYOffset = (height - DISPLAY_HEIGHT) / 2;
        mScreenImageWidth = width;
        mScreenImageHeight = height;

        // Transparency is only needed if the image is bigger than the screen
        int imageType = BufferedImage.TYPE_INT_RGB;
        // ARGB is used when either offset is positive, so that the area outside the Spectrum
        // display can be transparent. A negative offset in one axis can cancel a positive one in
        // the other.
        if (mXOffset + mYOffset > 0)
        {
            imageType = BufferedImage.TYPE_INT_ARGB;
        }
        
        // Width and height must be at least 336x272 for every drawing call to stay inside the
        // raster. Smaller sizes give negative offsets and out-of-bounds writes.
        mScreenImage = new BufferedImage(width, height, imageType);

        // Fill the screen with 'transparent' black if there's going to be
        // any coordinates not inside the spectrum screen region, then clear 
        // the Spectrum part of the screen to white
        getColorElements();
        Graphics g = mScreenImage.getGraphics();
        g.setColor(new Color(0x00, 0x00, 0x00, 0x00));
        g.fillRect(0, 0, mScreenImageWidth, mScreenImageHeight);
        clearScreen(COLOUR_INDEX_WHITE);

        // Setting LOADING_SCREEN before calling nextMode makes the first state WAITING_HEADER,
        // with a red border and ten flashes.
        mMode = MODE_LOADING_SCREEN;
        nextMode();
    }
    
    /**
     * Populate the mColourElements array with AWT colour elements
     */
    private void getColorElements()
    {
        ColorModel cm = mScreenImage.getColorModel();
        mColourElements = new Object[mColours.length];
        for (int i = 0; i < mColourElements.length; i++)
        {
            mColourElements[i] = cm.getDataElements(mColours[i].getRGB(), null);
        }
    }

    /**
     * Fill the spectrum screen part of the image with a colour
     */
    private void clearScreen(int colourIndex)
    {
        fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT, colourIndex);
    }
    
    /**
     * Paint the image to the surface.  The surface could be the entire image,
     * including transparent areas if the size of the space requested is bigger
     * than the actual spectrum part of the screen, or just the central 
     * 336x272 area..
     * 
     * @return  Image to draw
     */
    public BufferedImage paint()
    {
        try
        {
            switch (mMode)
            {
                // Flash the border between red and cyan.  The mode is
                // responsible for transfering to the next mode when it's
                // complete
                case MODE_WAITING_HEADER:
                case MODE_WAITING_SCREEN:
                    flashBorder();
                    break;


                // Draw leader tone
                case MODE_LEADER_HEADER:
                case MODE_LEADER_SCREEN:
                    leader();
                    break;

                // Emulate loading data.  The current state is remembered.
                case MODE_LOADING_HEADER:
                    loadHeader();
                    break;

                case MODE_LOADING_SCREEN:
                    loadScreen();
                    break;

                // Emulate loading error
                case MODE_LOADING_ERROR:
                    loadingError();
                    break;
            }
        }
        catch (Exception exc)
        {
            // Any runtime failure during a frame leaves the screen in MODE_EXECUTION_ERROR
            // permanently, because no state leads out of it.
            startExecutionError(exc.toString());
            exc.printStackTrace();
        }

        return mScreenImage;
    }

    /**
     * Transition to the next mode
     */
    private void nextMode()
    {
        switch (mMode)
        {
            case MODE_WAITING_HEADER:
                startLeader(MODE_LEADER_HEADER, HEADER_LEADER_DURATION);
                break;

            case MODE_WAITING_SCREEN:
                startLeader(MODE_LEADER_SCREEN, DATA_LEADER_DURATION);
                break;

            case MODE_LEADER_HEADER:
                startLoadingHeader();
                break;

            case MODE_LEADER_SCREEN:
                startLoadingScreen();
                break;

            case MODE_LOADING_HEADER:
                startWaiting(MODE_WAITING_SCREEN, WAITING_SCREEN_FLASH);
                break;

            case MODE_LOADING_SCREEN:
                startWaiting(MODE_WAITING_HEADER, WAITING_HEADER_FLASH);
                break;

            case MODE_LOADING_ERROR:
                startWaiting(MODE_WAITING_HEADER, WAITING_HEADER_FLASH);
                break;
        }
    }
    
    /**
     * Start a 'Bytes: ' load.  Load a screen file into memory, pick up
     * a screen name from the filename
     */
    private void startLoadingHeader()
    {
        try
        {
            // Throws when mScrFiles is empty, and a null array throws on length. paint catches the
            // RuntimeException from this path and turns it into the permanent execution error
            // state.
            mLoadingScreen = mRandom.nextInt(mScrFiles.length);
            InputStream is = new FileInputStream(mScrFiles[mLoadingScreen]); 
            // Reads until 6912 bytes arrive or the stream ends. Shorter files leave the rest of
            // mScrData holding the previous screen's bytes. When the first read returns -1, total
            // becomes -1 and the loop exits.
            int read = is.read(mScrData);
            int total = read;
            while (total < mScrData.length && read > 0)
            {
                read = is.read(mScrData, total, mScrData.length - total);
                total += read;
            }
            is.close();
        }
        catch (IOException exc)
        {
            startExecutionError(exc.toString());
            return;
        }

        // Fill in a basic header with a name
        System.arraycopy(HEADER_DATA, 0, mHeaderData, 0, HEADER_DATA.length);
        String name = mScrFiles[mLoadingScreen].getName();
        // Drops a 4-character extension and caps the name at 10 characters. Names shorter than 4
        // characters give a negative end index and throw.
        name = name.substring(0, Math.min(name.length() - 4, 10));
        // The deprecated getBytes(int, int, byte[], int) keeps only the low 8 bits of each char.
        name.getBytes(0, name.length(), mHeaderData, 2);

        mLastUpdateTime = System.currentTimeMillis();
        mMode = MODE_LOADING_HEADER;
        mCPUTime = 0;
        mCurrentByte = 0;
    }
    
    /**
     * Set the border to a colour for a given number of flashes
     */
    private void startWaiting(int mode, int flashes)
    {
        mFlashCount = flashes;
        fillBorder(COLOUR_INDEX_RED);

        mLastUpdateTime = System.currentTimeMillis();
        mMode = mode;
    }

    /**
     * Fill the border using rectangle operations.
     */
    private void fillBorder(int colourIndex)
    {
        fillRect(0, 0, DISPLAY_WIDTH, BORDER_WIDTH, colourIndex);
        fillRect(0, BORDER_BOTTOM, DISPLAY_WIDTH, BORDER_WIDTH, colourIndex);
        fillRect(0, BORDER_WIDTH, BORDER_WIDTH, SCREEN_HEIGHT, colourIndex);
        fillRect(BORDER_RIGHT, BORDER_WIDTH, BORDER_WIDTH, SCREEN_HEIGHT, colourIndex);
    }
    
    /**
     * Fill a rectangle of the screen with a colour
     */
    private void fillRect(int x, int y, int w, int h, int colourIndex)
    {
        WritableRaster wr = mScreenImage.getRaster();
        int startY = mYOffset + y;
        int endY = mYOffset + y + h;
        Object colourElements = mColourElements[colourIndex];
        for (int sy = startY; sy < endY; sy++)
        {
            int startX = mXOffset + x;
            int endX = mXOffset + x + w;
            for (int sx = startX; sx < endX; sx++)
            {
                wr.setDataElements(sx, sy, colourElements);
            }
        }
    }

    /**
     * Start a leader tone mode
     */
    private void startLeader(int mode, long duration)
    {
        mBordersDrawn = 0;
        mBorderStripeX = 0;
        mBorderStripeY = 0;
        mLastUpdateTime = System.currentTimeMillis();
        mLeaderDuration = duration;
        mCPUTime = 0;
        mMode = mode;
    }
    
    /**
     * Start the 'Loading' for a screenshot
     */
    private void startLoadingScreen()
    {
        mBordersDrawn = 0;
        mBorderStripeX = 0;
        mBorderStripeY = 0;
        mLastUpdateTime = System.currentTimeMillis();
        mCPUTime = 0;
        mMode = MODE_LOADING_SCREEN;
        mCurrentByte = 0;
    }

    /**
     * Show an error for loading a screenshot
     */
    private void startLoadingError()
    {
        // Blanks the two text rows at y 216-231. drawString's y 184 falls within them, since the
        // text is offset by the 40-pixel border.
        fillRect(BORDER_WIDTH, 216, SCREEN_WIDTH, 16, COLOUR_INDEX_WHITE);
        fillBorder(COLOUR_INDEX_WHITE);
        drawString("R Tape loading error, 0:1", 0, 184);
        mLastUpdateTime = System.currentTimeMillis();
        mMode = MODE_LOADING_ERROR;
    }

    /**
     * Stop any 'loading' by clearing the screen and entering a fail mode
     * showing the given error message.  This is a permanent state.
     * 
     * @param   message     Message to display at the top-left of the image
     */
    private void startExecutionError(String message)
    {
        clearScreen(COLOUR_INDEX_WHITE);
        fillBorder(COLOUR_INDEX_WHITE);

        mErrorMessage = message;
        if (mErrorMessage != null)
        {
            // An exception thrown here during paint is not caught again.
            drawString(mErrorMessage, 0, 0);
        }
        mMode = MODE_EXECUTION_ERROR;
    }
    
    /**
     * Flashes the border between two colours until the flash count runs out,
     * then moves to the next mode.
     */
    private void flashBorder()
    {
        long currentTime = System.currentTimeMillis();
        flashCells(currentTime);
        // The border changes only once per BORDER_FLASH_DURATION. With 10 flashes the wait is
        // about 10 s, and with 2 flashes about 2 s. flashCells still runs on every call.
        if (currentTime - mLastUpdateTime < BORDER_FLASH_DURATION)
        {
            return;
        }
        mLastUpdateTime = currentTime;

        fillBorder(mRed ? COLOUR_INDEX_RED : COLOUR_INDEX_CYAN);
        mRed = !mRed;
        // Only reaching exactly zero advances the state, so mFlashCount must start positive.
        mFlashCount--;
        if (mFlashCount == 0)
        {
            nextMode();
        }
    }
    
    /**
     * Leader tone.  Draws leader stripes until the emulated time has caught
     * up with the wall clock, and moves on once the leader duration is over.
     */
    private void leader()
    {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - mLastUpdateTime;

        // The counter holds how many millis the drawn pulses represent.  Each
        // loop iteration is one on-off pulse pair, which takes ~1.24 millis.
        while (mCPUTime < elapsed)
        {
            drawLeaderBorder();
            mCPUTime += LEADER_MILLIS;
        }
        
        flashCells(currentTime);
        
        // Compare total time for transition
        if (elapsed > mLeaderDuration)
        {
            nextMode();
        }
    }
    
    /**
     * Emulate the loading of a number of bytes and how the border looks.  This
     * is roughly 1000-2000 bps (depending on number of 1s and 0s), so is
     * pretty slow, and real-time.
     */
    private void loadHeader()
    {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - mLastUpdateTime;

        // Loop over emulating the CPU border calculation until the time of the
        // border has caught up with the wall clock time.
        while (mCPUTime < elapsed && mCurrentByte < mHeaderData.length)
        {
            byte currentByte = mHeaderData[mCurrentByte];
            
            drawLoadingBorder(currentByte);

            mCPUTime += mByteCPUTime[currentByte & 0xff];
            mCurrentByte++;
        }
        
        // Write some text to the screen when we're done
        if (mCurrentByte == mHeaderData.length)
        {
            clearScreen(COLOUR_INDEX_WHITE);
            mFlashingCells.clear();
            
            String name = mScrFiles[mLoadingScreen].getName();
            name = name.substring(0, Math.min(name.length() - 4, 10));
            // Name truncation must match startLoadingHeader, so that the displayed name agrees
            // with the bytes in the header.
            drawString("Bytes: " + name, 0, 8);

            nextMode();
        }
    }

    /**
     * Emulate the loading of the screenshot and how the border looks.  This
     * draws the screen every byte, and uses the appropriate colours.
     */
    private void loadScreen()
    {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - mLastUpdateTime;

        // Loop over emulating the CPU border calculation until the time of the
        // border has caught up with the wall clock time.
        while (mCPUTime < elapsed && mCurrentByte < mScrData.length)
        {
            byte currentByte = mScrData[mCurrentByte];
            
            // The first 6144 bytes are pixel data, the rest are attributes;
            // the border is drawn for the whole file
            if (mCurrentByte < 6144)
            {
                // Spectrum display file order: bits 0-4 are the column byte, bits 5-7 the
                // character row within a third, bits 8-10 the pixel line within the cell, and bits
                // 11-12 the screen third. For example, offset 0x0100 is column 0, y 1, and offset
                // 0x0020 is column 0, y 8.
                int xPos = (mCurrentByte & 0x001f) * 8;
                // Rebuilds y as third*64 + charRow*8 + pixelLine. The first shift gives 0/64/128,
                // the second gives 0..56 in steps of 8, and the third gives 0..7.
                int yPos = ( ((mCurrentByte & 0x1800) >> 5) + 
                             ((mCurrentByte & 0x00e0) >> 2) + 
                             ((mCurrentByte & 0x0700) >> 8) );

                drawByte(xPos, yPos, mColourElements[COLOUR_INDEX_BLACK], 
                                     mColourElements[COLOUR_INDEX_WHITE], 
                                     currentByte);
            }
            else
            {
                // Attributes are linear, 32 per character row, for 24 rows. Attribute 33 therefore
                // covers x 8, y 8.
                int attByte = mCurrentByte - 6144;
                int xPos = (attByte & 0x001f) << 3;
                // Masking bits 5-11 and shifting right by 2 gives charRow*8. For example, attByte
                // 0x2E0 (row 23) gives y 184.
                int yPos = (attByte & 0x0fe0) >> 2;
                // Converts the cell's pixel y back to the display file offset of its top pixel
                // line: third*2048 plus charRow*32 plus column. drawCell then steps 256 bytes per
                // pixel line.
                int memoryByte = ((yPos & 0xc0) << 5) + 
                                 ((yPos & 0x3f) << 2) + (xPos >> 3);
                // Ink is bits 0-2 with BRIGHT (bit 6) moved to bit 3. This indexes the upper eight
                // entries of mColours, which hold the brighter shades.
                Object inkElements = mColourElements[(currentByte & 0x07) + ((currentByte & 0x40) >> 3)];
                // Paper is bits 3-5 with BRIGHT already at bit 6, so shifting by 3 gives paper
                // plus 8 for bright. The mask excludes FLASH (bit 7), which keeps the index in
                // 0-15.
                Object paperElements = mColourElements[(currentByte & 0x78) >> 3];
                drawCell(xPos, yPos, inkElements, paperElements, memoryByte);
                
                // Add any flashing cell to the list
                if ((currentByte & 0x80) != 0)
                {
                    mFlashingCells.add(new FlashingCell(xPos, yPos, inkElements, 
                                                        paperElements, 
                                                        memoryByte));
                }
                
                // Flash as necessary
                flashCells(currentTime);
            }
            
            drawLoadingBorder(currentByte);

            mCPUTime += mByteCPUTime[currentByte & 0xff];
            mCurrentByte++;
        }
        
        // And transition to the waiting state if we now have all of the data
        if (mCurrentByte == mScrData.length)
        {
            nextMode();
        }
        else
        {
            // ...or occasionally show an error and switch state
            if (mRandom.nextInt(LOADING_ERROR_CHANCE) == 0)
            {
                startLoadingError();
            }
        }
    }

    /**
     * Show a tape read error for the spectrum for a period of time before 
     * switching back to waiting mode.
     */
    private void loadingError()
    {
        long currentTime = System.currentTimeMillis();
        // The message stays for ERROR_DURATION (20 s), after which its text rows are blanked.
        // nextMode then restarts from WAITING_HEADER.
        if (currentTime - mLastUpdateTime > ERROR_DURATION)
        {
            fillRect(BORDER_WIDTH, 216, SCREEN_WIDTH, 16, COLOUR_INDEX_WHITE);
            nextMode();
        }
    }
    
    /**
     * Update all the flashing cells periodically
     */
    private void flashCells(long currentTime)
    {
        // Every listed cell is redrawn from mScrData, alternating between swapped and normal
        // ink/paper. The cells are therefore correct only while mScrData still holds the screen
        // they came from.
        if (currentTime - mLastFlashTime > CELL_FLASH_DURATION)
        {
            for (int i = 0; i < mFlashingCells.size(); i++)
            {
                FlashingCell cell = (FlashingCell)mFlashingCells.get(i);
                if (mFlashInverse)
                {
                    drawCell(cell.mX, cell.mY, cell.mPaperElements, 
                             cell.mInkElements, cell.mDataOffset);
                }
                else
                {
                    drawCell(cell.mX, cell.mY, cell.mInkElements,
                             cell.mPaperElements, cell.mDataOffset);
                }
            }
            mLastFlashTime = currentTime;
            mFlashInverse = !mFlashInverse;
        }
    }

    /**
     * Draw a horizontal run of pixels to the screen, one per mask step.
     * 
     * @param   x               X offset in spectrum screen coordinates
     * @param   y               Y offset in spectrum screen coordinates
     * @param   inkElements     AWT colour elements for 'ink' areas
     * @param   paperElements   AWT colour elements for 'paper' areas
     * @param   value           Value of the 'byte' to draw
     * @param   maskShift       Bit shift for each count
     * @param   maskInit        Initial mask to use
     */
    private void drawByte(int x, int y, Object inkElements, Object paperElements, 
                          int value, int maskShift, int maskInit)
    {
        WritableRaster wr = mScreenImage.getRaster();
        int sx = mXOffset + BORDER_WIDTH + x;
        int sy = mYOffset + BORDER_WIDTH + y;

        // maskShift 1 with mask 128 draws 8 one-bit pixels. Font rows use shift 4 and start at
        // 0x10000000 to reach one bit per hex digit. x advances one pixel per step.
        for (int m  = maskInit; m > 0; m >>= maskShift)
        {
            wr.setDataElements(sx, sy, (value & m) == 0 ? 
                                       paperElements : inkElements);
            sx += 1;
        }
    }

    /**
     * Draw an eight-pixel segment using one bit per pixel
     */
    private void drawByte(int x, int y, Object inkElements, 
                          Object paperElements, int value)
    {
        drawByte(x, y, inkElements, paperElements, value, 1, 128);
    }

    /**
     * Draw an eight by eight pixel cell to the screen.  
     * 
     * @param   x               X offset in spectrum screen coordinates
     * @param   y               Y offset in spectrum screen coordinates
     * @param   inkElements     AWT colour elements for 'ink' areas
     * @param   paperElements   AWT colour elements for 'paper' areas
     * @param   memOffset       Offset into current screenshot data to read the
     *                          data bytes from.
     */
    private void drawCell(int x, int y, Object inkElements, Object paperElements, 
                          int memOffset)
    {
        for (int r = 0; r < 8; r += 1)
        {
            // Each pixel line of a character cell lies 256 bytes after the previous one in the
            // display file. memOffset + 1792 must therefore stay below 6144.
            drawByte(x, y + r, inkElements, paperElements, 
                     mScrData[memOffset + (256 * r)], 1, 128);
        }
    }


    /**
     * Draw to the border stripes for a load loop.
     *  
     * @param   value   Value to emulate loading active / inactive parts for
     */
    private void drawLoadingBorder(int value)
    {
        // Each bit is a blue stripe followed by a yellow stripe, with a
        // little random jitter in their widths
        for (int m = 128; m > 0; m >>= 1)
        {
            // Each stripe is the pulse width plus a jitter of -20..19 pixels. Widths stay
            // positive, since the smallest is 1116 - 20.
            int stripeWidth = (value & m) == 0 ? ZERO_PULSE_PIXELS : ONE_PULSE_PIXELS;
            drawBorderStripe(stripeWidth + mRandom.nextInt(40) - 20, mColourElements[COLOUR_INDEX_BLUE]);
            drawBorderStripe(stripeWidth + mRandom.nextInt(40) - 20, mColourElements[COLOUR_INDEX_YELLOW]);
        }
    }


    /**
     * Draw to the border stripes for a leader loop.
     */
    private void drawLeaderBorder()
    {
        // A cyan stripe followed by a red stripe, with a little random
        // jitter in their widths
        int stripeWidth = LEADER_PULSE_PIXELS;
        drawBorderStripe(stripeWidth + mRandom.nextInt(40) - 20, mColourElements[COLOUR_INDEX_CYAN]);
        drawBorderStripe(stripeWidth + mRandom.nextInt(40) - 20, mColourElements[COLOUR_INDEX_RED]);
    }

    /**
     * Draw a horizontal line
     */
    private void drawBorderStripe(int start, int end, int y, Object colourElements)
    {
        WritableRaster wr = mScreenImage.getRaster();
        int sStart = start + mXOffset;
        int sEnd = end + mXOffset;
        int sy = y + mYOffset;
        for (int sx = sStart; sx < sEnd; sx++)
        {
            wr.setDataElements(sx, sy, colourElements);
        }
    }

    /**
     * Draw to the stripes.  This does a scanline-by-scanline draw of the
     * border stripe for accuracy, only drawing the parts that are border.
     *  
     * @param   stripeWidth     Width of the stripe this loop
     * @param   colourElements  AWT colour elements to display
     */
    private void drawBorderStripe(int stripeWidth, Object colourElements)
    {
        int lineWidth = 0;
        // Splits one long stripe across scanlines. Each pass takes at most the pixels left on the
        // current line, and a stripe of over 1000 pixels covers about 3-7 lines.
        while (stripeWidth > 0)
        {
            // When mBorderStripeX starts at DISPLAY_WIDTH, lineWidth is 0 and the pass only wraps
            // to the next line.
            lineWidth = DISPLAY_WIDTH - mBorderStripeX;
            if (lineWidth  > stripeWidth)
            {
                lineWidth = stripeWidth;
            }
            stripeWidth -= lineWidth;

            // Lines above and below the screen area are all border
            if (mBorderStripeY < BORDER_WIDTH || mBorderStripeY >= BORDER_BOTTOM)
            {
                drawBorderStripe(mBorderStripeX, 
                                 mBorderStripeX + lineWidth, 
                                 mBorderStripeY,
                                 colourElements); 
            }
            else
            {
                // Some of the pixels land on the border, but maybe not all of
                // them, make sure the lineWidth is correct when we compute 
                // overlap
                int end = mBorderStripeX + lineWidth;
                if (mBorderStripeX < BORDER_WIDTH)
                {
                    int leftEnd = end < BORDER_WIDTH ? end : BORDER_WIDTH;
                    drawBorderStripe(mBorderStripeX, 
                                     leftEnd,
                                     mBorderStripeY,
                                     colourElements);
                }
                // end is exclusive, so a segment ending exactly at BORDER_RIGHT makes an empty
                // right-hand call that draws nothing.
                if (end >= BORDER_RIGHT)
                {
                    int rightStart = mBorderStripeX >= BORDER_RIGHT ? 
                                     mBorderStripeX : BORDER_RIGHT; 
                    drawBorderStripe(rightStart, end,
                                     mBorderStripeY,
                                     colourElements);
                }
            }

            // Scanline completed, reset to a new scanline, bump Y offset
            if (stripeWidth > 0)
            {
                mBorderStripeX = 0;
                mBorderStripeY++;
                // Wraps to the top after 272 lines, so the stripes scroll continuously as on a
                // real raster. mBordersDrawn only counts the wraps.
                if (mBorderStripeY >= DISPLAY_HEIGHT)
                {
                    mBordersDrawn++;
                    mBorderStripeY = 0;
                }
            }
        }
        
        // Move the position in the current scanline on
        mBorderStripeX += lineWidth;
    }
    
    /**
     * Draw a string to the 'screen'
     */
    private void drawString(String str, int x, int y)
    {
        int xPos = x;
        int yPos = y;
        for (int i = 0; i < str.length(); i++)
        {
            // The font holds 8 ints per glyph, starting at character 32. Any character outside
            // 32-127 is drawn as a question mark.
            char c = str.charAt(i);
            int off = ((c < 32 || c > 127 ? '?' : c) - 32) * 8;
            for (int v = 0; v < 8; v++)
            {
                // Font rows are four bits per pixel. Starting at mask 0x10000000 and shifting
                // right by 4 each step tests the low bit of each of the 8 hex digits. This stops
                // after 8 pixels, when the mask reaches zero.
                drawByte(xPos, yPos + v, mColourElements[COLOUR_INDEX_BLACK], 
                         mColourElements[COLOUR_INDEX_WHITE], 
                         mSpectrumFont[off + v], 4, 0x10000000);
            }
            xPos += 8;
            // Wrapping only triggers when xPos lands exactly on 256. A start x that is not a
            // multiple of 8 never wraps.
            if (xPos == SCREEN_WIDTH)
            {
                xPos = x;
                yPos += 8;
            }
        }
    }
    
    /**
     * Small class to represent a flashing cell in the loading screen image
     */
    private class FlashingCell
    {
        int     mX;
        int     mY;
        Object  mInkElements;
        Object  mPaperElements;
        int     mDataOffset;
        
        FlashingCell(int x, int y, Object inkElements, Object paperElements, 
                     int dataOffset)
        {
            mX = x;
            mY = y;
            mInkElements = inkElements;
            mPaperElements = paperElements;
            mDataOffset = dataOffset;
        }
    }
}
