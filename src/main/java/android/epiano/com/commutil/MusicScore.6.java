package android.epiano.com.commutil;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cloud.fenrelia.android.R;

import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicScore extends Activity {
	String jsonString_Out_Exercise;
	String jsonString_Out_Teach;
	AbsListView.LayoutParams lp;
	long mMyId;
	long mSongId;
	long mCourseId;
	long mTshongRecId;

	long mWeakupBluetoothTick; //唤醒蓝牙键盘的计时起点
	MediaPlayer audioPlayer;

	int openmod;
	int iLayoutMode;
	int PicViewWidthOrg;//图片原始宽
	int PicViewHeightOrg;//图片原始高
	int PicViewWidthCur;//当前视图宽
	int PicViewHeightCur;//当前视图高
	int WinWidthCur;
	int WinHeightCur;
	int ImgWidth1 ;
	int ImgHeight1;
	float ImgAndViewK;

	boolean mShowGameCtlLayout;
	Rect                mAppFrame                   ;
	int mY0 ;
	private Handler mHandler;
	private PicView[] pv;
	private int PicViewCount;
	ScoreGridView mScoreGridView;
	CKeyboardView mKBview;
	FallingKeyView mFallingKeyview;
	KeyCaptureBluetooth BtCap;
	CBLEThread mBLEThread;
	EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI;

    void SelectAll(){
        if(pv[0]!=null){
            pv[0].ClearDynBmp();
            pv[0].ShowMouselineByBarAndTnId(1,0,0,0,false);
            if(0==pv[0].ShowMouselineByBarAndTnId(0,0,-1,-1,false)) pv[0].ShowMouselineByBarAndTnId(0,1,-1,-1,false);
        }
    }

    Toast mToast;
	void   toast_fix_long(String str_){toast_fix_act(str_,Toast.LENGTH_LONG);}
	void   toast_fix(String str_){toast_fix_act(str_,Toast.LENGTH_SHORT);}
	void   toast_fix_act(String strmsg,int dur){
		int dur1 = (dur==Toast.LENGTH_LONG)?Toast.LENGTH_LONG:Toast.LENGTH_SHORT;
		if (mToast != null) mToast.cancel(); // 如果存在则取消当前的Toast

        mToast = Toast.makeText(getApplicationContext(),strmsg, dur1);
        LinearLayout linearLayout = (LinearLayout) mToast.getView();
        TextView messageTextView = (TextView) linearLayout.getChildAt(0);
        messageTextView.setTextSize(22);
        messageTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		mToast.show();// 显示Toast
	}
	//---------------------------------------------------------------------------------------------------
     int OnGameOrExerciseStart(int nsta0,int   nsta1       ,int   eva){
         if(pv[0] != null){
             pv[0].ClearDynBmp();/*去掉上一次playfinish的位置*/
             if(nsta0 == -1) nsta0 = 0 ;
             pv[0].ShowMouselineByBarAndTnId(1,0,nsta0,0  ,eva>0);
             if (0 == pv[0].ShowMouselineByBarAndTnId(0,0,nsta1,-1 ,eva>0))
             pv[0].ShowMouselineByBarAndTnId(0,1,nsta1,-1 ,eva>0);
         }

		 if(mFallingKeyview!=null
				 && mFallingKeyview.mFallingKeyScheme != null)
			 mFallingKeyview.mFallingKeyScheme.mGameCtlStatus = 3;
		 this.iLayoutMode = 1;
         mShowGameCtlLayout = false;
		 mAdjustHandler.post(new Runnable(){
			 @Override
			 public void run(){
				 AdjustViews(mAppFrame,iLayoutMode,mY0,false,false);
				 mScoreGridView.ClearDynBmp();
				 RedrawAllPv_soft();
				 ObEPianoAndroidJavaAPI.StageBeginAnimate();
			 }
		 });
         return 1;
     }
	int OnCreateView(){
		PicViewWidthCur  = PicViewWidthOrg ;
		PicViewHeightCur = PicViewHeightOrg;
		WinWidthCur      = PicViewWidthOrg ;
		WinHeightCur     = PicViewHeightOrg;
		ImgWidth1        = (int)(ImgAndViewK*PicViewWidthOrg);
		ImgHeight1       = (int)(ImgAndViewK*PicViewHeightOrg);
		lp               = new AbsListView.LayoutParams(PicViewWidthOrg, PicViewHeightOrg);


		int  nret1       = RenderViews();

		openmod = ObEPianoAndroidJavaAPI.GetOpenMod();
		if(0==openmod||2==openmod||4==openmod){
			mShowGameCtlLayout = false;
			((LinearLayout)findViewById(R.id.ll_SurfaceViewBarChart)).setVisibility(View.INVISIBLE);
			AdjustViews(mAppFrame, iLayoutMode, mY0, false, true);
		}else if(iLayoutMode == 0){
			mShowGameCtlLayout = true;
			ShowGameCtlLayout(mAppFrame,iLayoutMode,mY0,false,false);
		}

        SelectAll();
        return nret1;
	}

	//按窗口区域分配乐谱、柱状图、下落键和键盘视图的高度
	//bNoRefresh为false时刷新柱状图和键盘视图
	void AdjustViews(Rect applkrect,int iLayoutMode,int y0,boolean bNoRefresh,boolean isFirstCreate){
		final LinearLayout  ll_linearLayout_SurfaceViewBarChart  = (LinearLayout) findViewById(R.id.ll_SurfaceViewBarChart);
		final LinearLayout  ll_linearLayout_FallingKeyView  = (LinearLayout) findViewById(R.id.ll_FallingKeyView);
		final FrameLayout   ll_linearLayout_KBView          = (FrameLayout  ) findViewById(R.id.ll_KBView);
		final LinearLayout  ll_linearLayout_GridView   = (LinearLayout  ) findViewById(R.id.LL_GridView);
		LinearLayout ll_linearLayout_pb                 = (LinearLayout ) findViewById(R.id.ll_pb);
		LinearLayout ll_linearLayout_ExerciseCtl        = (LinearLayout ) findViewById(R.id.ll_ExerciseCtl);
		LinearLayout ll_linearLayout_ExerciseCtl_more   = (LinearLayout ) findViewById(R.id.ll_ExerciseCtl_more);
		LinearLayout ll_linearLayout_BLUETOOTH          = (LinearLayout ) findViewById(R.id.ll_BLUETOOTH);
		LinearLayout ll_linearLayout_CLOSE              = (LinearLayout ) findViewById(R.id.ll_CLOSE);
		FrameLayout ll_linearLayout_Ctl_play            = (FrameLayout  ) findViewById(R.id.ll_Ctl_play);
		FrameLayout.LayoutParams ll_linearLayout_Ctl_play_lp = (FrameLayout.LayoutParams)ll_linearLayout_Ctl_play.getLayoutParams();
		FrameLayout ll_linearLayout_Ctl                 = (FrameLayout  ) findViewById(R.id.ll_Ctl);
		FrameLayout.LayoutParams ll_linearLayout_Ctl_lp = (FrameLayout.LayoutParams)ll_linearLayout_Ctl.getLayoutParams();

		int swidth                                   = applkrect.width();
		int sheight                                  = applkrect.height();
		int ll_linearLayout_ExerciseCtl_w               = ll_linearLayout_ExerciseCtl        .getWidth ();
		int ll_linearLayout_ExerciseCtl_h               = ll_linearLayout_ExerciseCtl        .getHeight();
		int ll_linearLayout_ExerciseCtl_more_h          = ll_linearLayout_ExerciseCtl_more   .getHeight();
		int ll_linearLayout_ExerciseCtl_more_w          = ll_linearLayout_ExerciseCtl_more   .getWidth ();
		if(ll_linearLayout_Ctl_play_lp.leftMargin== 0){//第一次进入
			ll_linearLayout_Ctl_play_lp.leftMargin       = swidth-ll_linearLayout_ExerciseCtl_w;
			ll_linearLayout_Ctl_play_lp.topMargin        = (int)((sheight-ll_linearLayout_ExerciseCtl_h)*0.5);
			ll_linearLayout_Ctl_play.setLayoutParams(ll_linearLayout_Ctl_play_lp);
			ll_linearLayout_Ctl_lp.topMargin             = (int)((sheight-ll_linearLayout_ExerciseCtl_more_h)*0.5);
			ll_linearLayout_Ctl.setLayoutParams(ll_linearLayout_Ctl_lp);
		}
		ll_linearLayout_SurfaceViewBarChart.setVisibility(View.VISIBLE);
		ll_linearLayout_FallingKeyView     .setVisibility(View.VISIBLE);
		ll_linearLayout_KBView             .setVisibility(View.VISIBLE);
		ll_linearLayout_GridView.setVisibility(View.VISIBLE);
		ll_linearLayout_pb              .setVisibility(View.VISIBLE);
		ll_linearLayout_ExerciseCtl     .setVisibility(View.VISIBLE);
		ll_linearLayout_ExerciseCtl_more.setVisibility(View.VISIBLE);
		ll_linearLayout_BLUETOOTH       .setVisibility(View.VISIBLE);
		ll_linearLayout_CLOSE           .setVisibility(View.VISIBLE);

		float k2 = 0.6f;
		int m_ibar = (mFallingKeyview == null ? 0 : iLayoutMode);
		m_ibar = (m_ibar % 3);
		if(m_ibar == 0){
			k2 = (0.999f     - y0*0.0f);
		}else if(m_ibar == 1){
			k2 = (0.5f        - y0*0.0f);
		}else if(m_ibar == 2){
			k2 = (1.0f/1000 - y0*0.0f);
		}

		//*************************************************************************************************************************************************
		LinearLayout.LayoutParams lp_ll_pb = new LinearLayout.LayoutParams(applkrect.width(), ll_linearLayout_pb.getHeight());
		ll_linearLayout_pb.setLayoutParams(lp_ll_pb);
		//*************************************************************************************************************************************************
		int avaible_bar_h = applkrect.height()-0-ll_linearLayout_pb.getHeight();
		int ppw      = ll_linearLayout_pb.getHeight();
		int bar_h_ = (int)(k2*avaible_bar_h); //乐谱视图所占高度

		if(bar_h_ <    1) bar_h_ = 1;

		LinearLayout.LayoutParams lp_g = new LinearLayout.LayoutParams(applkrect.width(), bar_h_);
		ll_linearLayout_GridView.setLayoutParams(lp_g);
		//*************************************************************************************************************************************************
		float ph_ = avaible_bar_h*(1.0f-k2); //剩余给柱状图、下落键和键盘的高度
		bar_h_ = (int)ph_;
		if(bar_h_ < 2)bar_h_ = 2;
		//*************************************************************************************************************************************************
		LinearLayout.LayoutParams lp_f = new LinearLayout.LayoutParams(applkrect.width(), bar_h_);
		ll_linearLayout_SurfaceViewBarChart.setLayoutParams(lp_f);
		if(bar_h_ < 3){
		    ll_linearLayout_SurfaceViewBarChart.setVisibility(View.INVISIBLE);
		}else{
		    ll_linearLayout_SurfaceViewBarChart.setVisibility(View.VISIBLE);
		}
		//*************************************************************************************************************************************************
		int wh_key = (int)(0.04*applkrect.width()); /*因为ph_可能很小*/
		if(wh_key > ph_)  wh_key = (int)ph_ ;

		if(mMyId==24.0)wh_key = (int)(wh_key*2.5);
		if(wh_key < 1)wh_key = 1;
		bar_h_ = (int)(ph_ - wh_key);
		if(bar_h_ < 0)bar_h_ = 0;
		if(bar_h_ ==  0)bar_h_ = 1;

		if(mFallingKeyview != null){
			LinearLayout.LayoutParams lp_FKV = new LinearLayout.LayoutParams(applkrect.width(), bar_h_);
			ll_linearLayout_FallingKeyView.setLayoutParams(lp_FKV);
			mFallingKeyview.Set(applkrect.width(),bar_h_);
		}
		if(ll_linearLayout_KBView != null){
			LinearLayout.LayoutParams lp_k = new LinearLayout.LayoutParams(applkrect.width(),wh_key);
			ll_linearLayout_KBView.setLayoutParams(lp_k);
		}
		if(!bNoRefresh){
		    ll_linearLayout_SurfaceViewBarChart.invalidate();
		    if(ll_linearLayout_KBView != null)
		    	ll_linearLayout_KBView.postInvalidate();

			ObEPianoAndroidJavaAPI.RefreshBarChart();
		}
		final PicView pv0 = pv[0];
	}
	//游戏控制布局：柱状图和下落键铺满窗口，隐藏其它控件（仅横屏）
	//bNoRefresh为false时刷新视图；mayAniInKB为true时在窗口下部显示键盘
	void ShowGameCtlLayout(Rect applkrect,int iLayoutMode,int y0,boolean bNoRefresh,boolean mayAniInKB){
        final LinearLayout  ll_linearLayout_SurfaceViewBarChart  = (LinearLayout) findViewById(R.id.ll_SurfaceViewBarChart);
        final LinearLayout  ll_linearLayout_FallingKeyView  = (LinearLayout) findViewById(R.id.ll_FallingKeyView);
        final FrameLayout   ll_linearLayout_KBView          = (FrameLayout  ) findViewById(R.id.ll_KBView);
        final LinearLayout  ll_linearLayout_GridView        = (LinearLayout ) findViewById(R.id.LL_GridView);
        LinearLayout ll_linearLayout_pb                 = (LinearLayout ) findViewById(R.id.ll_pb);
        LinearLayout ll_linearLayout_ExerciseCtl        = (LinearLayout ) findViewById(R.id.ll_ExerciseCtl);
        LinearLayout ll_linearLayout_ExerciseCtl_more   = (LinearLayout ) findViewById(R.id.ll_ExerciseCtl_more);
        LinearLayout ll_linearLayout_BLUETOOTH          = (LinearLayout ) findViewById(R.id.ll_BLUETOOTH);
        LinearLayout ll_linearLayout_CLOSE              = (LinearLayout ) findViewById(R.id.ll_CLOSE);

		if(ll_linearLayout_FallingKeyView == null){
			AdjustViews(applkrect,0,mY0,false,true);
			return;
		}else if(applkrect.width() < applkrect.height()){
			return;
		}

        ll_linearLayout_pb              .setVisibility(View.GONE);
        ll_linearLayout_ExerciseCtl     .setVisibility(View.INVISIBLE);
        ll_linearLayout_ExerciseCtl_more.setVisibility(View.INVISIBLE);
        ll_linearLayout_BLUETOOTH       .setVisibility(View.INVISIBLE);
        ll_linearLayout_CLOSE           .setVisibility(View.INVISIBLE);
        ll_linearLayout_SurfaceViewBarChart.setVisibility(View.VISIBLE);
		if(mFallingKeyview == null) return;
		ll_linearLayout_GridView.setVisibility(View.GONE);
		//*************************************************************************************************************************************************
		LinearLayout.LayoutParams lp_f = new LinearLayout.LayoutParams(applkrect.width(),applkrect.height());
		ll_linearLayout_SurfaceViewBarChart.setLayoutParams(lp_f);
		//*************************************************************************************************************************************************
		if(ll_linearLayout_FallingKeyView != null){
			LinearLayout.LayoutParams lp_f1 = (LinearLayout.LayoutParams)ll_linearLayout_FallingKeyView.getLayoutParams();
			if(lp_f1.width != applkrect.width() || lp_f1.height != applkrect.height()){
				lp_f1         = new LinearLayout.LayoutParams(applkrect.width(),applkrect.height());
				ll_linearLayout_FallingKeyView.setLayoutParams(lp_f1);
			}
		}
		//*************************************************************************************************************************************************
		if(ll_linearLayout_KBView != null){
			if(!mayAniInKB)			ll_linearLayout_KBView.setVisibility(View.GONE);
			else{
				if(ll_linearLayout_KBView.getVisibility() != View.VISIBLE)
					ll_linearLayout_KBView.setVisibility(View.VISIBLE);
				mHandler.post(new Runnable(){
					public void run(){
						FrameLayout ll_KB      = (FrameLayout) findViewById(R.id.ll_KBView);
						FrameLayout.LayoutParams LP_kb = (FrameLayout.LayoutParams)ll_KB.getLayoutParams();
						LP_kb.leftMargin   = 0;
						LP_kb.rightMargin  = 0;
						LP_kb.topMargin    = (int)(applkrect.height()*0.75);
						LP_kb.bottomMargin = 0;
						ll_KB.setLayoutParams(LP_kb);
					}
				});

				String fn1 = getApplicationContext().getFilesDir()+"/drawable/keyboard.png";
				mKBview.setBackgroundImgById(R.drawable.keyboard);
			}
		}
		//*************************************************************************************************************************************************
		if(!bNoRefresh){
			ll_linearLayout_SurfaceViewBarChart.postInvalidate();
			if(ll_linearLayout_KBView != null)
				ll_linearLayout_KBView.postInvalidate();
			
			if(mFallingKeyview != null)
				mFallingKeyview.Set(applkrect.width(),applkrect.height());

			ObEPianoAndroidJavaAPI.RefreshGameCtl();
		}
	}

	void PlayMusic(int musicID,float fvolume,int mode){
		if(audioPlayer == null) audioPlayer = new MediaPlayer();
		String fn = "angrybirds2.mp3";

		if(musicID == 0) fn = "logo/logo1.mp3";
		else if(musicID ==1 || musicID ==2) fn = "angrybirds2.mp3";
		else if(musicID ==3) fn = "sound_short_fail1.mp3";
		else if(musicID ==4) fn = "sound_short_ok.mp3";
		else if(musicID ==5) fn = "bgm/xiaoyequ_sbt.mp3";
		else fn = "angrybirds1.mp3";
		File   sf = new File(fn);	
		if(sf.exists())
		{
			Log.d("WG", fn+" exists.");
		}
		try{
			audioPlayer.reset();
			AssetFileDescriptor af = getAssets().openFd(fn);
			audioPlayer.setDataSource(af.getFileDescriptor(), af.getStartOffset(),af.getLength());
			audioPlayer.prepare();
			audioPlayer.start();
			audioPlayer.setVolume(fvolume, fvolume);
			if(mode == -1)
				audioPlayer.setLooping(true);
			else
				audioPlayer.setLooping(false);
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}
	long          FollowPlayPos_lasttick;
	Handler mAdjustHandler;
	int offset_last;
	int     playPageId_last;
	void FollowPlayPos(int lPageId   ,int wh ,int PageHeightCur,
			int offset1, int offset2,int bartop0,int barbottom0,int m_sta1,int bChangePageId){
		int scrollY = getScrollY();
		long now = System.currentTimeMillis();
		if(barbottom0 - bartop0 < wh//演奏线的高度小于一屏
		&& bartop0 > scrollY
		&& barbottom0 < scrollY + wh
		&& m_sta1 != 1){
			if(now - FollowPlayPos_lasttick > 300/*两次调用间隔300毫秒*/){
				FollowPlayPos_lasttick = now;
				int playPageId = scrollY/PageHeightCur;
				offset_last     = scrollY % PageHeightCur;
				playPageId_last = playPageId;
				mScoreGridView.smoothScrollToPositionFromTop(playPageId, -offset_last, 15);
			}
		}else{//演奏线进入下一页
			View v = mScoreGridView.getChildAt(0);
			if (v == null)
				return;
			if(offset1 == 0 || (scrollY == lPageId * v.getHeight() + offset1))
				return;
			FollowPlayPos_lasttick = now;
			offset_last    = offset1;
			playPageId_last= lPageId;
			mScoreGridView.smoothScrollToPositionFromTop(playPageId_last, -offset_last, 15);
		}
	}
	/**
	 * 按回调数据中的页号和演奏线位置滚动乐谱
	 * @param m 回调数据
	 * @param kkk 数据起始偏移
	 * @return 1
	 */
	int  ScrollPageEnc(final byte[] m,int kkk){
        int lPageId      = getint(m,kkk+0);
        int offset1      = getint(m,kkk+12);
        int offset2      = getint(m,kkk+16);
		final int ppw = PicViewHeightCur;
		int bartop0      = ppw*lPageId + offset1;
		int barbottom0   = ppw*lPageId + offset2;
		int m_sta1 =  getint(m,kkk+24);
		final int wh = mScoreGridView.getHeight();
		if (wh>0) {
			FollowPlayPos(lPageId, wh, PicViewHeightCur,
					offset1, offset2, bartop0, barbottom0, m_sta1, 0/*bChangePageId*/
			);
		}
		return 1;
	}
	public int getScrollY() {
	    View c = mScoreGridView.getChildAt(0);
	    if (c == null) {
	        return 0;
	    }
	    int firstVisiblePosition = mScoreGridView.getFirstVisiblePosition();
	    int top = -c.getTop();
	    return firstVisiblePosition*c.getHeight()+top;
	}

	/**
	 * 设置当前演奏位置的边框
	 */
	int SetPlayLineParam(int x1,int y1,int x2,int y2,int dtkColor,int ActiveByTimerOrPlay2){
		if(x1<0)
			return 0;
		if(pv[x1]==null)
			return 0;
		pv[x1].SetPlayLineParam(x1,y1,x2,y2,dtkColor,ActiveByTimerOrPlay2);
		return 1;
	}

    void StartWeakupTBKeyboard(){ mWeakupBluetoothTick = System.currentTimeMillis();}
    void viewDidUnloadWg(){
		if(mBLEThread != null)mBLEThread.mRuning = false;

        ObEPianoAndroidJavaAPI.CloseianoLogicEngine();
        for(int i = 0; i < PicViewCount;i++)
            if(pv[i] != null)
                pv[i].release();
    }
    void   sendMessage_teachMode_Output()
    {
        String SensorValueurl="http://"+mAppServerIPPortStr+"/aigean?op=uploadTeachingData";
        HttpParams httpParams = new HttpParams();
        httpParams.put("id_course",String.valueOf(mCourseId));
        httpParams.put("id_course_song",String.valueOf(mTshongRecId));
        httpParams.put("music_source",String.valueOf(mSongId));
        httpParams.put("tagging",jsonString_Out_Teach);

        RxVolley.post(SensorValueurl, httpParams,new HttpCallback() {

            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.i("WG", "onFailure, errorNo: " + errorNo + ", strMsg: " + strMsg);
            }

            @Override
            public void onSuccess(String t) {
            }
        });
    }

    void   sendMessage_exerciseMode_Output()
    {
        String SensorValueurl="http://"+mAppServerIPPortStr+"/aigean?op=uploadJobData";
        HttpParams httpParams = new HttpParams();

        String []sArrKey=new String []{
                "correct_rate",
                "leak_play"   ,
                "many_play"   ,
                "early_press" ,
                "late_press"  ,
                "early_pine" ,
                "late_pine" ,
                "num_keystrokes" ,
                "scores" ,
                "task_song" ,
                "practice1" ,
                "practice2" ,
                "practice3" ,
        };
        long   [] Exerciseparam    = new long   [13];
        String []sArrVal=new String []{"","","","","","", "","","","","", "",""};
        for(int i = 0; i < 13; i++){
            Exerciseparam[i] = ObEPianoAndroidJavaAPI.GetExercisePara(i);
            sArrVal[i] = "" + Exerciseparam[i];
            if(i==10)continue;
            httpParams.put(sArrKey[i],sArrVal[i]);
        }
        httpParams.put("playing_data",jsonString_Out_Exercise);
        RxVolley.post(SensorValueurl, httpParams,new HttpCallback() {
            @Override
            public void onSuccess(String strMsg) {
                Log.i("WG", "uploadJobData onSuccess: " + strMsg);
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.i("WG", "uploadJobData onFailure, errorNo: " + errorNo + ", strMsg: " + strMsg);
            }
        });
    }

    String  mAppServerIPPortStr;
    void sendMessage_hit_key_stats(int user_id,int music_source_,int key_number,int duration,int duration_valid){
        String SensorValueurl="http://"+mAppServerIPPortStr+"/aigean?op=uploadLiveData";
        HttpParams httpParams = new HttpParams();
        httpParams.put("user_id",String.valueOf(user_id));
        httpParams.put("music_source",String.valueOf(music_source_));
        httpParams.put("duration",String.valueOf(duration / 1000));
        httpParams.put("duration_valid",String.valueOf(duration_valid / 1000));
        httpParams.put("key_number",String.valueOf(key_number));
        httpParams.put("key_number_error",String.valueOf(0));

        RxVolley.post(SensorValueurl, httpParams,new HttpCallback() {

            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.i("WG", "onFailure, errorNo: " + errorNo + ", strMsg: " + strMsg);
            }

            @Override
            public void onSuccess(String t) {
            }
        });
    }

    void   sendMessage_keyboardparam(long m,String param2)
    {
        String SensorValueurl="http://"+mAppServerIPPortStr+"/aigean?op=saveKeyboardParam";
        HttpParams httpParams = new HttpParams();
        httpParams.put("user_id",String.valueOf(m));
        httpParams.put("blemac",String.valueOf(BtCap.GetBLEMack()));
        httpParams.put("BleKbParamsStr",param2);

        RxVolley.post(SensorValueurl, httpParams,new HttpCallback() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                Log.i("WG", "onFailure, errorNo: " + errorNo + ", strMsg: " + strMsg);
            }

            @Override
            public void onSuccess(String t) {
            }
        });
    }

	void sendMessage_SavePayRecord(long user_id,String appsrc1,String sn,String payrecord){
		HttpParams cfg = new HttpParams();
		cfg.put("userid",String.valueOf(user_id));
		cfg.put("appsrc",appsrc1);
		cfg.put("sn", sn);
		cfg.put("payrecord",payrecord);
		String SavePayRecordurl= "http://" + mAppServerIPPortStr + "/aigean?op=SaveUserPurchase";
		String reqstr1 = "" + user_id;

		RxVolley.post(SavePayRecordurl, cfg, new HttpCallback() {
			@Override
			public void onSuccess(String result){
                try{
                    JSONObject obj1        = new JSONObject(result);
                    String sn = obj1.getString("sn");
                    ObEPianoAndroidJavaAPI.OnGetSavePayRecordAck(1, sn.getBytes());
                }catch(JSONException e){
                    e.printStackTrace();
                }
			}
			@Override
			public void onFailure(int errorNo, String strMsg) {
				Log.i("WG", "onFailure, errorNo: " + errorNo + ", strMsg: " + strMsg);
				Log.e("WG", "GetChargeConfig(), fail");
				ObEPianoAndroidJavaAPI.OnGetSavePayRecordAck(0, null);
			}
		});
	}
	//--------------------------------------------------------------------------------------------------
}
