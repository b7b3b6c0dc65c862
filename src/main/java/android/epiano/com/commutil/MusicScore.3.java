package android.epiano.com.commutil;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import cloud.fenrelia.android.R;

/**
 * Activity that shows the score and wires its toolbar. Most toggle buttons keep their state only
 * in their label text, so each click handler compares the current label against exact literals,
 * including any leading or trailing bracket. Changing a label in one branch without changing the
 * matching comparison leaves the button stuck.
 */
public class MusicScore extends Activity 
{
    private int PicViewCount;
	ScoreGridView mScoreGridView;
 

	EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI;
	KeyCaptureBluetooth BtCap;
	Rect mAppFrame;	
    int iLayoutMode;
    int mY0;
    boolean mShowGameCtlLayout;
    boolean mbtCaliTest;
    int mToolBarMoreDstX;
    boolean mToolBarMoreSwitch;
    boolean mToolBarMoreAnimating;
    /**
     * Returns one entry from a fixed table of 28 song ids, picked uniformly. The index range 0..27
     * must match the table size: adding an id without raising both 28s overflows the array, and
     * removing one can return an unset 0.
     */
    int RandomSelectSongId()
    {
        System.currentTimeMillis();
        // Math.random() is in [0,1), so ir ranges from 0 to 27. It never reaches 28.
        int ir=(int)(Math.random()*28);
        int id=0;
        int []sid=new int[28];
        sid[id++]=1000297;
        sid[id++]=1000305;
        sid[id++]=1000307;
        sid[id++]=1000308;
        sid[id++]=1000309;
        sid[id++]=1000519;
        sid[id++]=1000533;

        // This id also appears above, so it is picked with twice the chance of the others (2 in
        // 28).
        sid[id++]=1000519;
        sid[id++]=1000542;
        sid[id++]=1000567;
        sid[id++]=1000555;
        sid[id++]=1000432;
        sid[id++]=1000438;
        sid[id++]=1000454;
        sid[id++]=1000470;
        sid[id++]=1000831;

        sid[id++]=1;
        sid[id++]=3;
        sid[id++]=2673;
        sid[id++]=17926;
        sid[id++]=1000842;
        sid[id++]=1000845;
        sid[id++]=17;
        sid[id++]=20514;
        sid[id++]=21364;
        sid[id++]=17658;
        sid[id++]=18031;
        sid[id++]=2354;

        return sid[ir];
    }

    /**
     * Attaches click handlers and initial icons to every toolbar button. mAppFrame must already be
     * set before this runs, because the more-button setup below reads its width at once.
     */
    void SetButtons()
    {
        Button play=(Button)findViewById(R.id.play);
        play.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Starting playback always turns auto page-follow off. This puts the
                        // follow button's label and icon into the same state as its own "off"
                        // branch, so both stay in step.
                        PlayEnc();
                        Button follow=(Button)findViewById(R.id.btAutoPage);
                        follow.setText("\u4e0d\u8ddf");
                        ObEPianoAndroidJavaAPI.AuoPageSwitch(0);
                        toast_fix("\u81ea\u52a8\u7ffb\u9875\u6a21\u5f0f\u5173");
                        follow.setBackgroundResource(R.drawable.button_follow_off);
                    }
                }
        );
        play.setBackgroundResource(R.drawable.button_play);

        Button stop=(Button)findViewById(R.id.stop);
        stop.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        PlayStopEnc();
                    }
                }
        );
        stop.setBackgroundResource(R.drawable.button_play_stop);
        final Button repeat=(Button)findViewById(R.id.repeat);
        repeat.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The label itself is the repeat state. Only the icon and the toast change
                        // here; no engine call is made.
                        if(repeat.getText().equals("\u5355\u6b21]"))
                        {
                            repeat.setText("\u53cd\u590d]");
                            toast_fix("\u53cd\u590d\u64ad\u653e\u6a21\u5f0f");
                            repeat.setBackgroundResource(R.drawable.button_repeat_1);
                        }
                        else
                        {
                            repeat.setText("\u5355\u6b21]");
                            toast_fix("\u5355\u6b21\u64ad\u653e\u6a21\u5f0f");
                            repeat.setBackgroundResource(R.drawable.button_repeat_0);
                        }
                    }
                }
        );
        // Sets the initial icon from whatever label the layout provides, so the layout text
        // decides the starting state.
        if(repeat.getText().equals("\u5355\u6b21]"))
        {
            repeat.setBackgroundResource(R.drawable.button_repeat_0);
        }
        else
        {
            repeat.setBackgroundResource(R.drawable.button_repeat_1);
        }

        Button more=(Button)findViewById(R.id.morebuttons);
        more.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        LinearLayout ll_ctl = (LinearLayout)findViewById(R.id.ll_ExerciseCtl_more);
                        FrameLayout.LayoutParams ll_ctl_lp=(FrameLayout.LayoutParams)((FrameLayout)findViewById(R.id.ll_Ctl)).getLayoutParams();
                        // A true mToolBarMoreSwitch means the extra panel is parked off the right
                        // edge. Opening it makes the panel visible and targets frame width minus
                        // panel width. Closing it targets the full frame width again, which moves
                        // the panel off screen.
                        if(mToolBarMoreSwitch){
                            mToolBarMoreSwitch = false;
                            ll_ctl.setVisibility(LinearLayout.VISIBLE);
                            FrameLayout f = (FrameLayout)findViewById(R.id.ll_Ctl);
                            mToolBarMoreDstX = mAppFrame.width();
                            mToolBarMoreDstX -= ll_ctl.getWidth();
                        }else{
                            mToolBarMoreSwitch = true;
                            mToolBarMoreDstX = mAppFrame.width();
                        }
                        // Only marks a move toward mToolBarMoreDstX as pending. The position
                        // itself is not changed in this handler.
                        mToolBarMoreAnimating = true;
                        Log.e("WG", "button more, mToolBarMoreDstX:"+mToolBarMoreDstX+", mToolBarMoreSwitch: "+mToolBarMoreSwitch);
                    }
                }
        );
        more.setBackgroundResource(R.drawable.button_more);
        // Starts in the parked state, consistent with the first click taking the opening branch.
        // This needs mAppFrame to be non-null here.
        mToolBarMoreSwitch = true;
        mToolBarMoreDstX = mAppFrame.width();
        final Button btAutoPage=(Button)findViewById(R.id.btAutoPage);
        btAutoPage.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Turning follow on stops playback first. This matches the play button,
                        // which turns follow off, so playback and follow are never both left on by
                        // these buttons.
                        if(btAutoPage.getText().equals("\u4e0d\u8ddf"))
                        {
                            PlayStopEnc();
                            btAutoPage.setText("\u8ddf\u968f");
                            ObEPianoAndroidJavaAPI.AuoPageSwitch(1);
                            toast_fix("\u81ea\u52a8\u7ffb\u9875, \u5f39\u5230\u54ea\u513f, \u7ffb\u5230\u54ea\u513f");
                            btAutoPage.setBackgroundResource(R.drawable.button_follow_on);
                        }
                        else
                        {
                            btAutoPage.setText("\u4e0d\u8ddf");
                            ObEPianoAndroidJavaAPI.AuoPageSwitch(0);
                            toast_fix("\u81ea\u52a8\u7ffb\u9875\u6a21\u5f0f\u5173");
                            btAutoPage.setBackgroundResource(R.drawable.button_follow_off);
                        }
                    }
                }
        );
        if(btAutoPage.getText().equals("\u4e0d\u8ddf"))
        {
            btAutoPage.setBackgroundResource(R.drawable.button_follow_off);
        }
        else
        {
            btAutoPage.setBackgroundResource(R.drawable.button_follow_on);
        }
        Button cbox=(Button)findViewById(R.id.showbarchart);
        cbox.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        mShowGameCtlLayout = false;
                        // iLayoutMode grows by one on every click and is never reset here. Any
                        // wrap-around or range check is up to AdjustViews.
                        iLayoutMode++;
                        AdjustViews(mAppFrame, iLayoutMode,mY0,false,true);
                    }
                }
        );
        cbox.setBackgroundResource(R.drawable.button_waterfall_mode_1);
        Button openbt=(Button)findViewById(R.id.openbt);
        openbt.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        OnBluttoothBtnClick();
                    }
                }
        );
        openbt.setBackgroundResource(R.drawable.button_bluetooth_offline);
        final Button btsleep=(Button)findViewById(R.id.btsleep);
        btsleep.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Calibration is stopped before the keyboard is put to sleep. Waking it
                        // does not restart calibration.
                        if(btsleep.getText().equals("\u4f11\u7720"))
                        {
                            btsleep.setText("\u5524\u9192");
                            Toast.makeText(MusicScore.this, "\u65e0\u7ebf\u952e\u76d8\u5df2\u4f11\u7720", Toast.LENGTH_SHORT).show();
                            ObEPianoAndroidJavaAPI.BLECalibrationStop();
                            BtCap.BTSleep();
                        }
                        else
                        {
                            btsleep.setText("\u4f11\u7720");
                            Toast.makeText(MusicScore.this, "\u65e0\u7ebf\u952e\u76d8\u5df2\u5524\u9192", Toast.LENGTH_SHORT).show();
                            BtCap.BTWakeup();
                        }
                    }
                }
        );

        final Button btVp=(Button)findViewById(R.id.btVp);
        btVp.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Three-step cycle: both (2), then right (1), then left (0), then back to
                        // both. If the label matches none of the three, mode stays 2 and the label
                        // does not change.
                        int mode=2;
                        if(btVp.getText().equals("\u5de6\u53f3"))
                        {
                            btVp.setText("\u53f3");
                            mode=1;
                            toast_fix("\u4ec5\u7b2c\u4e00\u58f0\u90e8");
                            btVp.setBackgroundResource(R.drawable.button_hand_right);
                        }
                        else if(btVp.getText().equals("\u53f3"))
                        {
                            btVp.setText("\u5de6");
                            mode=0;
                            toast_fix("\u4ec5\u7b2c\u4e8c\u58f0\u90e8");
                            btVp.setBackgroundResource(R.drawable.button_hand_left);
                        }
                        else if(btVp.getText().equals("\u5de6"))
                        {
                            btVp.setText("\u5de6\u53f3");
                            mode=2;
                            toast_fix("\u53cc\u58f0\u90e8\u6253\u5f00");
                            btVp.setBackgroundResource(R.drawable.button_hand_both);
                        }
                        ObEPianoAndroidJavaAPI.SetVPFilter(mode);
                    }
                }
        );
        btVp.setBackgroundResource(R.drawable.button_hand_both);

        final Button btSound=(Button)findViewById(R.id.btSoundofPianoOrHuman);
        btSound.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // mode 0 is sent with the branch that sets the second label and icon, and
                        // 1 with the other. The value passed follows the new label, not the old
                        // one.
                        int mode=1;
                        if(btSound.getText().equals("\u7434\u58f0"))
                        {
                            btSound.setText("\u4eba\u58f0");
                            toast_fix("\u4eba\u58f0\u6a21\u5f0f");

                            btSound.setBackgroundResource(R.drawable.button_sound_human);
                            mode=0;
                        }
                        else
                        {
                            btSound.setText("\u7434\u58f0");
                            toast_fix("\u7434\u58f0\u6a21\u5f0f");

                            btSound.setBackgroundResource(R.drawable.button_sound_piano);
                        }
                        ObEPianoAndroidJavaAPI.SetPlayTonePianoOrHuman(mode);
                    }
                }
        );
        if(btSound.getText().equals("\u7434\u58f0"))
        {
            btSound.setBackgroundResource(R.drawable.button_sound_piano);
        }
        else
        {
            btSound.setBackgroundResource(R.drawable.button_sound_human);
        }

        final Button btCaliTest=(Button)findViewById(R.id.btCaliTest);
        btCaliTest.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // The on/off state is kept in a field rather than in the label, so it
                        // starts false and is not read back from the UI.
                        mbtCaliTest = !mbtCaliTest;
                        if(mbtCaliTest){
                            ObEPianoAndroidJavaAPI.BLECalibrationSwitchOn(1);
                        }else{
                            ObEPianoAndroidJavaAPI.BLECalibrationSwitchOn(0);
                        }
                        Log.e("WG", "btCaliTest: "+mbtCaliTest);
                    }
                }
        );
        final Button btCali=(Button)findViewById(R.id.btCali);
        btCali.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        ObEPianoAndroidJavaAPI.BLECalibrationStart(0);
                    }
                }
        );

        final Button setspeed=(Button)findViewById(R.id.setspeed);
        setspeed.setOnClickListener(
            new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Speed cycle: 1 → 0.75 → 0.5 → 1.5 → 2 → 1. The label text is the state. If
                    // the layout's label matches none of these, clicks do nothing.
                    if(setspeed.getText().equals("\u539f\u901f"))
                    {
                        setspeed.setText("3/4\u901f");
                        OnSpeedChange(0.75f,null);
                        setspeed.setBackgroundResource(R.drawable.button_speed_075x);

                    }
                    else if(setspeed.getText().equals("3/4\u901f"))
                    {
                        setspeed.setText("2/4\u901f");
                        OnSpeedChange(0.50f,null);
                        setspeed.setBackgroundResource(R.drawable.button_speed_05x);
                    }
                    else if(setspeed.getText().equals("2/4\u901f"))
                    {
                        setspeed.setText("1.5\u500d\u901f");
                        OnSpeedChange(1.50f,null);
                        setspeed.setBackgroundResource(R.drawable.button_speed_15x);
                    }
                    else if(setspeed.getText().equals("1.5\u500d\u901f"))
                    {
                        setspeed.setText("2\u500d\u901f");
                        OnSpeedChange( 2.00f,null);
                        setspeed.setBackgroundResource(R.drawable.button_speed_2x);
                    }
                    else if(setspeed.getText().equals("2\u500d\u901f"))
                    {
                        setspeed.setText("\u539f\u901f");
                        OnSpeedChange(1.f,null);

                        setspeed.setBackgroundResource(R.drawable.button_speed_1x);
                    }
                }
            }
        );
        setspeed.setBackgroundResource(R.drawable.button_speed_1x);

        final Button handwriteshow=(Button)findViewById(R.id.handwriteshow);
        handwriteshow.setOnClickListener(
            new OnClickListener()
            {
                public void onClick(View v)
                {
                    Button handwrite=(Button)findViewById(R.id.handwrite);
                    Button handwriteUndo=(Button)findViewById(R.id.handwriteUndo);
                    // Hiding annotations also disables the pen and undo buttons and gives
                    // scrolling back to the grid view, so no hidden strokes can be drawn.
                    if(handwriteshow.getText().equals("[\u6807\u663e"))
                    {
                        handwriteshow.setText("[\u6807\u9690");
                        handwrite.setEnabled(false);
                        handwriteUndo.setEnabled(false);
                        handwrite.setBackgroundResource(R.drawable.button_handwrite_pen_off);
                        handwriteUndo.setBackgroundResource(R.drawable.button_handwrite_undo_off);
                        mScoreGridView.mEnableScroll=true;
                        mScoreGridView.mShowHandWrite=false;
                        toast_fix("\u6807\u6ce8\u5df2\u9690\u85cf");
                        SetPVNeedDisplay();
                        handwriteshow.setBackgroundResource(R.drawable.button_handwrite_hide);
                    }
                    else
                    {
                        handwriteshow.setText("[\u6807\u663e");
                        toast_fix("\u6807\u6ce8\u53ef\u89c1");
                        // Showing annotations re-enables the pen, but it takes back scrolling and
                        // enables undo only when the pen label is in its on state. The earlier pen
                        // mode is kept as it was.
                        handwrite.setEnabled(true);
                        if(handwrite.getText().equals("\u6807\u5f00"))
                        {
                            mScoreGridView.mEnableScroll=false;
                            handwriteUndo.setEnabled(true);
                            handwrite.setBackgroundResource(R.drawable.button_handwrite_pen_on);
                            handwriteUndo.setBackgroundResource(R.drawable.button_handwrite_undo);
                        }
                        mScoreGridView.mShowHandWrite=true;
                        SetPVNeedDisplay();
                        // Making annotations visible resets the note-helper label and icon to off.
                        Button signhelper=(Button)findViewById(R.id.signhelper);
                        signhelper.setText("\u91ca\u5173");
                        handwriteshow.setBackgroundResource(R.drawable.button_handwrite_show);
                        signhelper.setBackgroundResource(R.drawable.button_note_helper_off);
                    }
                }
            }
        );
        handwriteshow.setBackgroundResource(R.drawable.button_handwrite_hide);


        final Button handwrite=(Button)findViewById(R.id.handwrite);
        handwrite.setOnClickListener(
            new OnClickListener()
            {
                public void onClick(View v)
                {
                    Button handwrite=(Button)findViewById(R.id.handwrite);
                    Button handwriteUndo=(Button)findViewById(R.id.handwriteUndo);
                    // With the pen on, scrolling is turned off so touches draw instead of
                    // scrolling the score. Turning the pen off gives scrolling back.
                    if(handwrite.getText().equals("\u6807\u5173"))
                    {
                        toast_fix("\u5c4f\u5e55\u624b\u5199\u5f00\uff0c\u7981\u6b62\u6ed1\u5c4f");
                        handwrite.setText("\u6807\u5f00");
                        handwriteUndo.setEnabled(true);
                        handwrite.setBackgroundResource(R.drawable.button_handwrite_pen_on);
                        handwriteUndo.setBackgroundResource(R.drawable.button_handwrite_undo);
                        mScoreGridView.mEnableScroll=false;
                        mScoreGridView.mShowHandWrite=true;
                    }
                    else
                    {
                        toast_fix("\u5c4f\u5e55\u624b\u5199\u5173");
                        handwrite.setText("\u6807\u5173");
                        handwriteUndo.setEnabled(false);
                        handwrite.setBackgroundResource(R.drawable.button_handwrite_pen_off);
                        handwriteUndo.setBackgroundResource(R.drawable.button_handwrite_undo_off);
                        mScoreGridView.mEnableScroll=true;
                        mScoreGridView.mShowHandWrite=false;
                    }
                }
            }
        );
        handwrite.setBackgroundResource(R.drawable.button_handwrite_pen_off);
        final Button handwriteUndo=(Button)findViewById(R.id.handwriteUndo);
        handwriteUndo.setOnClickListener(
            new OnClickListener()
            {
                public void onClick(View v)
                {
                    // Removes the most recent handwriting stroke. The button is only enabled while
                    // the pen is on.
                    mScoreGridView.RmvLatestHw();
                }
            }
        );
        handwriteUndo.setBackgroundResource(R.drawable.button_handwrite_undo_off);
        final Button numberedmusicialnotation=(Button)findViewById(R.id.numberedmusicialnotation);
        numberedmusicialnotation.setOnClickListener(
            new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Three states cycle here: off (-1), then 0, then 1, then back to off. The
                    // field value is what the grid view uses when drawing.
                    if(numberedmusicialnotation.getText().equals("\u7b80\u5173"))
                    {
                        numberedmusicialnotation.setText("\u7b801");
                        mScoreGridView.mEnableNumberdMusicalNation=0;
                        toast_fix("\u7b80\u8c31\u5df2\u6253\u5f00");
                        numberedmusicialnotation.setBackgroundResource(R.drawable.button_nmn_mode_1);

                    }
                    else if(numberedmusicialnotation.getText().equals("\u7b801"))
                    {
                        numberedmusicialnotation.setText("\u7b802");
                        mScoreGridView.mEnableNumberdMusicalNation=1;
                        toast_fix("\u7edd\u5bf9\u7b80\u8c31\u5df2\u6253\u5f00");
                        numberedmusicialnotation.setBackgroundResource(R.drawable.button_nmn_mode_2);

                    }
                    else
                    {
                        numberedmusicialnotation.setText("\u7b80\u5173");
                        mScoreGridView.mEnableNumberdMusicalNation=-1;
                        toast_fix("\u7b80\u8c31\u5df2\u5173\u95ed");
                        numberedmusicialnotation.setBackgroundResource(R.drawable.button_nmn_mode_off);

                    }
                    // Both redraw passes run before the display flag is set, so the new notation
                    // mode appears on every page view and not just the current one.
                    RedrawAllPv_soft();
                    RedrawAllPv(PicViewCount);
                    SetPVNeedDisplay();
                }
            }
        );
        numberedmusicialnotation.setBackgroundResource(R.drawable.button_nmn_mode_off);

        final Button signhelper=(Button)findViewById(R.id.signhelper);
        signhelper.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        Button handwriteshow=(Button)findViewById(R.id.handwriteshow);
                        Button handwrite=(Button)findViewById(R.id.handwrite);
                        Button handwriteUndo=(Button)findViewById(R.id.handwriteUndo);
                        // Turning the helper on also hides annotations and disables the pen and
                        // undo buttons. Scrolling is re-enabled, so the helper and the pen never
                        // both take touches. Turning it off leaves annotations hidden.
                        if(signhelper.getText().equals("\u91ca\u5173"))
                        {
                            toast_fix("\u97f3\u7b26\u5e2e\u52a9\u5f00\uff0c\u7981\u6b62\u6ed1\u5c4f");
                            signhelper.setBackgroundResource(R.drawable.button_note_helper_on);
                            handwriteshow.setText("[\u6807\u9690");
                            handwrite.setEnabled(false);
                            handwriteUndo.setEnabled(false);
                            handwrite.setBackgroundResource(R.drawable.button_handwrite_pen_off);
                            handwriteUndo.setBackgroundResource(R.drawable.button_handwrite_undo_off);
                            mScoreGridView.mEnableScroll = true;
                            mScoreGridView.mShowHandWrite = false;

                            signhelper.setText("\u91ca\u5f00");
                            mScoreGridView.mNoteHelpEnable = true;
                            SetPVNeedDisplay();
                        }
                        else
                        {
                            signhelper.setBackgroundResource(R.drawable.button_note_helper_off);
                            signhelper.setText("\u91ca\u5173");
                            toast_fix("\u97f3\u7b26\u5e2e\u52a9\u5173");
                            mScoreGridView.mNoteHelpEnable=false;
                            SetPVNeedDisplay();
                        }
                    }
                }
        );
        signhelper.setBackgroundResource(R.drawable.button_note_helper_off);

        Button quit=(Button)findViewById(R.id.ButtonQuit);
        quit.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        closeaction();
                    }
                }
        );
        quit.setBackgroundResource(R.drawable.button_close_win);

        Button keyboardBtn=(Button)findViewById(R.id.keyboardtestBtn);
        keyboardBtn.setOnClickListener(
                new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        keyboardtest();
                    }
                }
        );
    }

    /**
     * Overwrites the stored preference with the literal text "NULL". The toast shown says the
     * keyboard is being searched for again.
     */
    public void OnBluttoothBtnClick()
    {
        saveSharedPreferences(getApplicationContext(), "NULL");
        Toast.makeText(MusicScore.this, "\u5df2\u91cd\u65b0\u5bfb\u627e\u84dd\u7259\u952e\u76d8", Toast.LENGTH_SHORT).show();
    }
}
