/*
 * Gathers the app's fixed settings in one class: piano key counts, audio and FFT thresholds,
 * falling-key view switches, protocol field lengths, play status codes and Bluetooth UUIDs. Most
 * fields are static final primitives or strings, which Java inlines into calling classes at
 * compile time, so changing one means rebuilding those callers. The few static fields without
 * final act as shared, writable settings for every class that reads them.
 */
package android.epiano.com.commutil;

public class Constant {

	/**
	 * Not final, so the value can be reassigned at run time and every reader sees the change;
	 * PIANO_KEY_WILD holds the same 89.
	 */
	public static int PIANO_KEY_COUNT = 89;
	public static int PIANO_KEY_WILD = 89;

	public static int CFG_PIANO_SAMPLE_KEY_BEGIN = 39;
	/**
	 * Computed once when the class initialises, giving 39 + 1 = 40; reassigning
	 * CFG_PIANO_SAMPLE_KEY_BEGIN later does not move this value.
	 */
	public static int CFG_PIANO_SAMPLE_KEY_END   = (CFG_PIANO_SAMPLE_KEY_BEGIN + 1);

	/**
	 * 1000 ms, that is one second.
	 */
	public static final int CFG_KEYBOARD_MSG_TIMEOUT_IN_MS = 1000;//ms

	// key seq desc
	//
	public static final boolean CFG_STOP_ON_MISS_KEY = true;
	public static final int CFG_MIN_KEY_GAP_IN_MS = 150;
	public static final int CFG_BAR_WIN_LONG_IN_MS = 2000;
	public static final int CFG_BAR_WIN_OFFSET_IN_MS = 150;
	public static final int CFG_POS_INDICATOR_RES = 50;
	public static final int CFG_POWERLINE_STEP = 5;
	public static final float CFG_KEY_DESC_WIN_mXScale = 0.24f;
	public static final boolean CFG_BURN_MISSED_NOTED = true;
	public static final int CFG_SHOW_SAMPLE_KEY_FFT_LONG = 4000;

	// for video test aecm switch
	//===============================
	public static final int AECM_TEST_SWITCH = 0;
	//----------------------------
	
	// fft audio part
	//=============================
	public static final int CFG_AudioSampleRate = 16000;

	public static final boolean CFG_JSON_OUTPUT_WHEN_EXIT_WIN = false;
    public static final boolean CFG_FORCE_ANA_KEY_ONTOUCH = false;

    public static final float CFG_KEY_HIT_THRESHHOLD = 2300;
    /**
     * Exactly half of CFG_KEY_HIT_THRESHHOLD: 2300 / 2 = 1150.
     */
    public static final float CFG_KEY_HIT_THRESHHOLD_DELTA = 1150;
    public static final float CFG_REF_KEY_NORM_POWERLINE_MAX_V = 4000.0f;

    public static final int CFG_AgeRecentKeyInMS_DELAY = 400;
	//-------------------------------------------------------------------

    public static final float CFG_AMPLIFY_RATIO = (float)(2.0);

    public static final boolean CFG_SHOW_RECON_KEY_LIST = false;
    public static final boolean CFG_SHOW_RECON_KEY_LAST = false;


	//======defines for compile code=====================
	//-----------------------------------------------------
	//add switch to draw finger position, 
	//when draw, putkeyfinger is save data src, then after frame buffer draw,
	//input thread will draw from this two value.
	public static final int CFG_FALLINGKEY_SHOW_FINGER = 1;
	//cut the edge of the key scheme image
	public static final int CFG_FALLINGKEY_SCHEME_CUT_IMG_EDGE = 1;
	public static final int CFG_FALLINGKEY_LOAD_EXPLODE = 0;
	public static final int CFG_FALLINGKEY_VIEW_DOREMI_OR_ABC = 1;
	public static final int CFG_FALLINGKEY_VIEW_DOREMI_ABSOLUTE = 0;
	public static final boolean CFG_FORCE_KEY_40 = false;
	public static final int CFG_MAX_SCHEME_NUM = 4;
    public static final int CFG_MAX_SCHEME_RANDOM = 0;
	//for shift debug
  	public static final int CFG_TEST_ENABLE_FALLINGKEY_WIN = 1;
	//offset win pos
	public static final int CFG_MIN_RENDER_PV_NUM = 4;
	public static final int CFG_FALLING_KEY_WIN_ZOOM_BG_IMG = 1; //0: disable
	public static final float CFG_FALLINGKEY_WIN_HEIGHT_RATIO = (float)0.5;
	public static final boolean CFG_ONKEYUP_CHANGE_BITMAP = false;
	public static final int CFG_FALLING_KEY_WIN_BG_IMG_ACCELERATION = 1;
	public static final float CENTER_Z = (float)(-80.0);
	public static final float NEAR = 6.5f;
	public static final int CFG_AUDIO_KEY_ANA_DELAY = 0;// mic delay in samples
	public static final int CFG_AudioAnaKeySwitch = 0;
	public static final boolean SWITCH_CALC_FFT = true;
	// virtual window size of the falling key view
	public static final int CFG_FALLINGKEY_VirtualWinWidth = 1000;
	public static final int CFG_FALLINGKEY_VirtualWinHeight = 1000;
	//---------------------------------------------------------------

	//=================================================================
	//for game win, whether show bg fft and key scheme desc
	public static final boolean SWITCH_SHOW_FFT = true;
	//==================================================================
	//---------------------------------------------------------------
	public static final int CFG_START_PLAY_MOD = 1;

	public static final float CFG_FFT_A_THRESH = (float)(30000);
    public static final boolean SaveAudioSwitch = false;
    public static final boolean CFG_mFFT3dShow = true;//默认用快一些的 3d view

    public static final float CFG_KEYS_CONIFG_LOWPASS_VALUE = (float)(0.0);
    public static final int CFG_KEYS_CONIFG_LOWPASS =  0;
    public static final int CFG_CACH_MIN_PAGES = 0;
    public static final int CFG_CACH_PAGE_ENABLE = 1;

    public static final float CFG_KEYS_CONIFG_DEBUG_SAVE_FFT_FILE_VALUE = (float)(0.0);
    public static final int CFG_KEYS_CONIFG_DEBUG_SAVE_FFT_FILE = 1;
    public static final float CFG_KEYS_CONIFG_DEBUG_CHECKAKEY_PRINT_VALUE = (float)(0.0);
    public static final int CFG_KEYS_CONIFG_DEBUG_CHECKAKEY_PRINT = 2;
    public static final int CFG_SILENCE_VOLUMN = 150;
    public static final int CFG_DRAW_FALLING_KEY_BACKGROUND_GRID_LINE = 0;
    public static final int CFG_TOUCH_MOUSE_LINE_THRESHHOLD_MS = 300;
    /**
     * Select-all waits 1000 ms, against 300 ms for the ordinary touch threshold.
     */
    public static final int CFG_TOUCH_MOUSE_LINE_THRESHHOLD_MS_SELECTALL = 1000;
    /**
     * 10000 ms, that is ten seconds.
     */
    public static final int DOG_INTERVAL = 10000;//ms

    public static final boolean CFG_ENABLE_REFKEY_SERIALIZE = true;
    //--------------------------------------------------


    // Protocol Header
    //================
    public static final int USRNAMELEN = 20;
    public static final int CHANNELSTRLEN = 20;
    /**
     * 36 is the length of a UUID in its usual text form, 32 hex digits plus 4 hyphens.
     */
    public static final int UUIDLEN = 36;
    /**
     * 16 leaves one character beyond the 15 of the longest dotted IPv4 address.
     */
    public static final int IPLEN = 16;
    /**
     * 17 fits a MAC address written as six two-digit hex pairs with five separators: 12 + 5.
     */
    public static final int MACLEN = 17;
    public static final int PHONEMODLEN = 18;
    public static final int PWDLEN = 8;
    public static final int USRIDLEN = 20;
    public static final int NICKNAME_LEN = 100;
    /**
     * Five hours in milliseconds: 300 minutes times 60000 gives 18,000,000, well inside the int
     * range.
     */
    public static final int MAX_CALL_LONG = (5 * 60) * (60 * 1000); //(ms)
    public static final int PHONE_NUM_LEN = 32;
    /**
     * Not final, unlike the lengths above, so the server address and SERVER_TCP_PORT can be
     * replaced at run time for all readers.
     */
    public static String SERVER_IP = "203.0.113.10";
    public static int SERVER_TCP_PORT = 4321;
    /**
     * Two minutes: 2 × 60 × 1000 = 120000 ms.
     */
    public static final int CALL_SERVER_LOST_TIMEOUT = 2 * 60 * 1000;

    public static final String CFG_SDCARD_PATH = "/mnt/sdcard";

    //real keystrok status for user user history key ingredient
    public static final int USERPLAY_KEYSTAUTS_null = 0;
    public static final int USERPLAY_KEYSTAUTS_earlypress = 1;
    public static final int USERPLAY_KEYSTAUTS_latepress = 2;
    public static final int USERPLAY_KEYSTAUTS_earlylosse = 3;
    public static final int USERPLAY_KEYSTAUTS_lateplosse = 4;
    public static final int USERPLAY_KEYSTAUTS_verylateplosse = 5;
    public static final int USERPLAY_KEYSTAUTS_hited = 6;
    public static final int USERPLAY_KEYSTAUTS_miss = 7;
    public static final int USERPLAY_KEYSTAUTS_error = 8;
    public static final int USERPLAY_KEYSTAUTS_end = 9;
    /**
     * One past the last status: codes run 0 to 9, so 10 equals the number of statuses and can size
     * a table indexed by them.
     */
    public static final int USERPLAY_KEYSTAUTS_BUTT = 10;

    public static final int METYPE_AUDIO_AAC = 1;
    public static final int MIMETYPE_AUDIO_MPEG = 0;
    public static  final int INTENT_REQUEST_AUTO_PLAY_LIST = 1;


    //--------------home work-----------//
    public static final int MAX_EXERCISE_NUM_IN_ONE_HOMEWORK = 3;
    //for ble use
    public static final String MY_UUID_BLE_WRITE = "0000ffe5-0000-1000-8000-00805f9b34fb";
    public static final String MY_UUID_BLE_READ = "0000ffe4-0000-1000-8000-00805f9b34fb";

    /**
     * This is the standard Serial Port Profile UUID of classic Bluetooth, not a BLE
     * characteristic.
     */
    public static final String MY_UUID_OLD = "00001101-0000-1000-8000-00805F9B34FB";

    public static final boolean CFG_BLUETOOTH_reporting_down_only=false;
    public static final int CFG_BLUETOOTH_ENABLE_KEYBOARD_SLEEP=1;
    public static final boolean CFG_BLUETOOTH_BLE_MOD=true;//use ble mod

    public static final boolean CFG_PLAYLIST_AUTO_REWIND = true;

    /**
     * Static and not final, it starts false and one value is shared by every class that reads it.
     */
    public static boolean threadWork;

    //resolution pick
    public static final int CFG_MUSICSCORE_VirtualWinWidth = 1200;



    public static final int MUSIC_SCORE_PLAY_GUEST_VIEW   = 0;
    public static final int MUSIC_SCORE_PLAY_USER_VIEW    = 1;
    public static final int MUSIC_SCORE_PLAY_STUDENT_EXERCISE = 2;


    public static final int USER_ROLE_STUDENT = 0;
    public static final int USER_ROLE_TEACHER = 1;
    /**
     * Guest sits at 10, apart from the student and teacher values 0 and 1.
     */
    public static final int USER_ROLE_GUEST   = 10;                    //tmp user, used to show demo

    static final public int KEYBOARD_SIM_MOD_OFF = 0;
    static final public int KEYBOARD_SIM_MOD_SEQ = 1;//play notes one by one as key seq
    static final public int KEYBOARD_SIM_MOD_TOUCH_SCREEN = 2;
    /**
     * Resolves to 0, the off mode.
     */
    final static public int DEFAULT_MUSICSCORE_MOD = KEYBOARD_SIM_MOD_OFF;
	public static final boolean mSetExternalAudioSource = false;


    public static final int INTENT_REQUEST_ME_SELECT_SCORE = 1;
    public static final int INTENT_REQUEST_ME_SEARCH_SCORE = 1;
    /**
     * Both request codes here and INTENT_REQUEST_AUTO_PLAY_LIST all equal 1; the response code 101
     * differs from them.
     */
    public static final int INTENT_RESPONSE_ME_SEARCH_SCORE = 101;

    /**
     * Instance fields, not static: each Constant object starts with its own zero values.
     */
    public int PHOTO_COUNT = 0;
    public float PHOTO_ANGLE_SPAN = 0;


}
