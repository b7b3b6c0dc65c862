package android.epiano.com.commutil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicScore extends Activity {
    String jsonString_Out_Teach;
    String jsonString_Out_Exercise;
    long mMyId;
    int mGameId;
    int mGameSubId;
    int mGameScore;
    int mGameDuration;
    CNoteImgSet mNoteImgSet;
    Bitmap.Config BmpConfig;
    ScoreGridView mScoreGridView;
    Context mCtx;
    private PicView pv[];
    int mUploadHttp_teachStatus;
    private int mUploadHttp_PayInfoReqAckStatus;
    private IWXAPI api;
    String wx_pay_content_ret;
    String wx_pay_query_ret;
    String mtrade_no;
    int PicViewWidthOrg;
    int PicViewHeightOrg;
    int PicViewWidthCur;
    int PicViewHeightCur;
    int ImgWidth1;
    int ImgHeight1;
    float ImgAndViewK;
    float mScale;
    private int PicViewCount;
    int mBackGoundImgId;
    private Handler mHandler;
    JSONObject json;
    String mAppServerIPPortStr;
    boolean RenderViews_post_done;
    EPianoAndroidJavaAPI ObEPianoAndroidJavaAPI;
    
	AbsListView.LayoutParams lp;
    
public class AppsAdapter extends BaseAdapter {
	int selectItem = -1;
		
    public final int getCount() {
    	return PicViewCount;
    }
    
    public final Object getItem(int position) {
    	return position;
    }
    
    public final long getItemId(int position) {
        return position;
    }
    //获得当前项的view
    public View getView(int position, View convertView, ViewGroup parent){
    	if (pv[position] == null){
    		Log.e("WG","pv["+position+"] is null, error.");
    	}
    	else{
    		Log.e("WG","pv["+position+"] selected.");
    	}
         return pv[position];
    }
 
    public void setSelection(int position){
     this.selectItem=position;
    }
};

void sendMessage_PayPolicyReq(long pUserId,String paySrc,String[] iap_product_Arr,int iap_product_Count){
    
    String AppServerIP_PorgHttp = "http://" + mAppServerIPPortStr + "/aigean?op=GetChargeConfig";

    HttpParams params = new HttpParams();

    params.put("userid", String.valueOf(pUserId));
    params.put("appsrc", paySrc);
    for (int i=0; i<iap_product_Count; i++){
        params.put("f"+i, iap_product_Arr[i]);
    }
    
    RxVolley.post(AppServerIP_PorgHttp,params, new HttpCallback() {
        @Override
        public void onSuccess(String t) {

            try {
                JSONObject json = new JSONObject(t);
                String chargeInfoInStringJson = json.getString("chargeInfoInStringJson");
                ObEPianoAndroidJavaAPI.OnGetChargeConfigAck(1, chargeInfoInStringJson.getBytes());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
         
        @Override
        public void onFailure(int errorNo,String strMsg) {
            Log.i("WG", "onFailure, errorNo: "+errorNo+", strMsg: "+strMsg);
            Log.e("WG", "GetChargeConfig(), fail");
            ObEPianoAndroidJavaAPI.OnGetChargeConfigAck(0, null);
        }
    });   
}

void sendMessage_PayPolicyReq_xmq(long userid) {
    HttpParams params = new HttpParams();
    params.putHeaders("Content-Type", "application/json");
    String r_out_trade_no = "{\"cmd\":\"AppPayPolicy\",\"paySrc\":\"App1\",\"pUserId\":\"" + userid
            + "\",\"msgNonceStr\":\"xxx\",\"msgSign\":\"xxx\"}";
    params.putJsonParams(r_out_trade_no);
    RxVolley.jsonPost("https://pay-api.example/http/wxpayforapp", params, new HttpCallback() {
        @Override
        public void onSuccess(String t) {
            Log.i("WG", "onSuccess: "+t);
            wx_pay_query_ret = t;
            mUploadHttp_PayInfoReqAckStatus = 2;
            new Thread(){
                @Override
                public void run() {
                    try
                        {
                            String paystr = wx_pay_query_ret;
                            Log.e("WG", "get server pay query ret params:" + paystr);
                            json = null;
                            try
                                {
                                    json = new JSONObject(paystr);
                                    if (json == null  ||  json.has("retcode") )
                                        {
                                            Log.d("PAY_GET", "返回错误"+json.getString("retmsg"));
                                            mHandler.post(new Runnable(){
                                                    public void run(){
                                                        try
                                                            {
                                                                Toast.makeText(mCtx, "返回错误"+json.getString("retmsg"),Toast.LENGTH_SHORT).show();
                                                            }
                                                        catch (JSONException e)
                                                            {
                                                                e.printStackTrace(); 
                                                            }
                                                    }
                                                });
                                        }
                                }
                            catch (JSONException e)
                                {
                                    e.printStackTrace(); 
                                }
                            
                        }
                    catch (Exception e)
                        {
                            Log.e("PAY_GET", "异常："+e.getMessage());
                            mHandler.post(new Runnable(){
                                    public void run(){
                                        Toast.makeText(mCtx, "异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                }
            }.start();
        }
        
        @Override
        public void onFailure(int errorNo,String strMsg) {
            Log.i("WG", "onFailure, errorNo: "+errorNo+", strMsg: "+strMsg);
            mUploadHttp_PayInfoReqAckStatus = 1;
        }
    });   
}

void sendMessage_PayInfoReq(long userid, String outTradeNo) {
    HttpParams params = new HttpParams();
    params.putHeaders("Content-Type", "application/json");
    String r_out_trade_no = "{\"cmd\":\"AppPayQuery\",\"paySrc\":\"App1\",\"pUserId\":\"" + userid
            + "\",\"out_trade_no\":\"" + outTradeNo
            + "\",\"msgNonceStr\":\"xxx\",\"msgSign\":\"xxx\"}";
    params.putJsonParams(r_out_trade_no);
    RxVolley.jsonPost("https://pay-api.example/http/wxpayforapp", params, new HttpCallback() {
        @Override
        public void onSuccess(String t) {
            Log.i("WG", "onSuccess: "+t);
            wx_pay_query_ret = t;
            mUploadHttp_PayInfoReqAckStatus = 2;
            new Thread(){
                @Override
                public void run() {
                    int iPaySuccess = 0;
                    try
                        {
                            String paystr = wx_pay_query_ret;
                            Log.e("WG", "get server pay query ret params:" + paystr);
                            json = null;
                            try
                                {
                                    json = new JSONObject(paystr);
                                    if (json != null){
                                        if (json.isNull("error")){
                                            iPaySuccess = 1;
                                        }
                                        ObEPianoAndroidJavaAPI.OnPaySucess(iPaySuccess, 0);
                                        return;
                                    }
                                }
                            catch (JSONException e)
                                {
                                }
                        }
                    catch (Exception e)
                        {
                            Log.e("PAY_GET", "异常："+e.getMessage());
                            mHandler.post(new Runnable(){
                                    public void run(){
                                        Toast.makeText(mCtx, "异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                    ObEPianoAndroidJavaAPI.OnPaySucess(0, 0);
                }
            }.start();
        }
        @Override
        public void onFailure(int errorNo,String strMsg) {
            Log.i("WG", "onFailure, errorNo: "+errorNo+", strMsg: "+strMsg);
            mUploadHttp_PayInfoReqAckStatus = 1;
            ObEPianoAndroidJavaAPI.OnPaySucess(0, 0);
        }
    });   
}

void sendMessage_Pay(long userid, int totalFee, String productName) {
    mtrade_no = "";
    HttpParams params = new HttpParams();
    params.putHeaders("Content-Type", "application/json");
    String r_pay = "{\"cmd\":\"APP_PAY\",\"paySrc\":\"App1\",\"pUserId\":\"" + userid
            + "\",\"out_trade_no\":\"yes\",\"subject\":\"订单标题1-五线谱大师\",\"totalFee\":\"" + totalFee
            + "\",\"packType\":\"MON6\",\"msgNonceStr\":\"xxx\",\"msgSign\":\"xxx\",\"body\":\"识谱游戏:" + productName+"\"}";
    params.putJsonParams(r_pay);
    RxVolley.jsonPost("https://pay-api.example/http/wxpayforapp", params, new HttpCallback() {
        @Override
        public void onSuccess(String t) {
            Log.i("WG", "onSuccess: " + t);
            wx_pay_content_ret = t;
            mUploadHttp_PayInfoReqAckStatus = 2;
            new Thread(){
                @Override
                public void run() {
                    try
                        {
                            String paystr = wx_pay_content_ret;
                            Log.e("get server pay params:",paystr);
                            json = null;
                            try
                                {
                                    json = new JSONObject(paystr);
                                    if (json!=null && !json.has("retcode") )
                                        {
                                            mtrade_no = json.getString("out_trade_no");
                                            if (mtrade_no.equals("")){
                                                mHandler.post(new Runnable(){
                                                        public void run(){
                                                            Toast.makeText(mCtx, "抱歉，暂不能支付", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                return;
                                            }
                                            //保存交易号
                                            ObEPianoAndroidJavaAPI.OnSaveWXTradeNo(mtrade_no.getBytes());
                                            
                                            //获取服务端签名信息
                                            PayReq req = new PayReq();
                                            req.appId = json.getString("appid");
                                            req.partnerId = json.getString("partnerid");
                                            req.prepayId = json.getString("prepayid");
                                            req.packageValue = json.getString("package");
                                            req.nonceStr = json.getString("noncestr");
                                            req.timeStamp = json.getString("timestamp");
                                            req.sign = json.getString("sign");
                                            Log.e("WG","api.sendReq(req), re:"+api.sendReq(req));
                                        }
                                    else
                                        {
                                            Log.d("PAY_GET", "返回错误"+json.getString("retmsg"));
                                            mHandler.post(new Runnable(){
                                                    public void run(){
                                                        try
                                                            {
                                                                Toast.makeText(mCtx, "返回错误"+json.getString("retmsg"),Toast.LENGTH_SHORT).show();
                                                            }
                                                        catch (JSONException e)
                                                            {
                                                                e.printStackTrace(); 
                                                            }
                                                    }
                                                });
                                        }
                                }
                            catch (JSONException e)
                                {
                                    e.printStackTrace(); 
                                }
                            
                        }
                    catch (Exception e)
                        {
                            Log.e("PAY_GET", "异常："+e.getMessage());
                            mHandler.post(new Runnable(){
                                    public void run(){
                                        Toast.makeText(mCtx, "异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                        }
                }
            }.start();
        }
        
        @Override
        public void onFailure (int errorNo,String strMsg) {
            Log.i("WG", "onFailure, errorNo: "+errorNo+", strMsg: "+strMsg);
            mUploadHttp_PayInfoReqAckStatus = 1;
            mHandler.post(new Runnable(){
                    public void run(){
                        Toast.makeText(mCtx, "服务器请求错误",Toast.LENGTH_SHORT).show();
                    }
                });
        }
    });    
}
void sendMessage_gamescore(){
		
		String AppServerIP_PorgHttp = "http://" + mAppServerIPPortStr + "/aigean?op=getGameScore";

		HttpParams params = new HttpParams();
		params.put("user_id", String.valueOf(mMyId));
		params.put("gameid", String.valueOf(mGameId));
		params.put("gamesubid", String.valueOf(mGameSubId));
		params.put("score", String.valueOf(mGameScore));
		params.put("duration", String.valueOf(mGameDuration));

		RxVolley.post(AppServerIP_PorgHttp,params, new HttpCallback() {
				@Override
				public void onSuccess(String t) {
					Log.i("WG", "onSuccess: "+t);

					try {
						JSONObject json = new JSONObject(t);
						int gameid = Integer.valueOf( json.getString("gameid") );
						int gamesubid = Integer.valueOf( json.getString("gamesubid") );

						int betterDurationCount = Integer.valueOf( json.getString("betterDurationCount") );
						int RecordCount = Integer.valueOf( json.getString("RecordCount") );
						int minduration = Integer.valueOf( json.getString("minduration") );
						int duration = Integer.valueOf( json.getString("duration") );
						int score = Integer.valueOf( json.getString("score") );

						ObEPianoAndroidJavaAPI.OnGameResult(gameid,gamesubid,betterDurationCount,RecordCount,minduration,duration,score);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(int errorNo,String strMsg) {
					Log.i("WG", "onFailure, errorNo: "+errorNo+", strMsg: "+strMsg);
				}
			});
        
	}
    void GenJsonOutput(int iOutputWhat){
        switch (iOutputWhat){
            case 0:
                GenJsonOutput_teach();
                break;
            case 1:
                GenJsonOutput_exercise();
                break;
        }
    }
    int GenJsonOutput_teach(){
        int iGridJsontDataLen[] = new int[1];
        byte[] re = mScoreGridView.SerializeHw(iGridJsontDataLen);
        if (re == null){
            return 0;
        }
        jsonString_Out_Teach = Base64.encodeToString(re, Base64.DEFAULT);
        jsonString_Out_Teach = jsonString_Out_Teach.replaceAll("[\\s*\t\n\r]", "");
        mUploadHttp_teachStatus = 0;
        sendMessage_teachMode_Output();
        return 1;
    }
    int GenJsonOutput_exercise(){
        byte[] buff = ObEPianoAndroidJavaAPI.GetUserPlayData();
        if (buff == null){
            Log.e("WG", "GenJsonOutput_exercise null data.");
            return 0;
        }
        try
            {
                jsonString_Out_Exercise = new String(buff, "utf-8");
            }
        catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        if (jsonString_Out_Exercise == null){
            Log.e("WG", "jsonString_Out is null, error.");
        }
        else{
            mUploadHttp_teachStatus = 0;
            sendMessage_exerciseMode_Output();
        }
        return 1;
    }
    int RenderViews(){
        RenderViews_post_done = false;
        for (int i=0; i<PicViewCount; i++ ){
            Create_A_PV(mCtx,i,PicViewWidthOrg,PicViewHeightOrg,mBackGoundImgId);
            DrawAPicView_QueryDrawData(i);
            pv[i].RemoveCach();
        }
        
        RedrawAllPv(PicViewCount);
        if (mScoreGridView != null){
            mScoreGridView.SetPicView(pv,PicViewCount,PicViewWidthCur,PicViewHeightCur,ImgAndViewK);
            SetGridAdapter();	            
        }
        RenderViews_post_done = true;
        Log.e("WG","fresh PicView over.");
        
        return 1;
    }

    int RenderViews_DrawOnly(){
		mHandler.post(new Runnable(){
               @Override
               public void run(){
					RedrawAllPv(PicViewCount);
               }
           });
        
        Log.e("WG","fresh PicView over 2.");
        
        return 1;
    }

    void Create_A_PV(Context ctx, int pageId, int w, int h, int imgId){
        pv[pageId] = new PicView(ctx,mScoreGridView,BmpConfig,".png",mNoteImgSet,pageId,ImgAndViewK,PicViewWidthOrg,PicViewHeightOrg,ImgWidth1,ImgHeight1,-1,0);
        pv[pageId].SetObEPianoAndroidJavaAPI(ObEPianoAndroidJavaAPI);
        pv[pageId].setLayoutParams(lp);
    }

    void DrawAPicView_QueryDrawData(int iPageId){
        byte[] drawoderset = ObEPianoAndroidJavaAPI.QueryDrawOderSet(iPageId);
        if( drawoderset == null ){
            Log.i("WG", "error, QueryDrawOderSet return null, idx:"+iPageId);
            return;
        }
        if( drawoderset.length <= 0 ){
            Log.e("WG", "error, QueryDrawOderSet drawoderset.length is 0, idx: "+iPageId);
            return;
        }
        pv[iPageId].SetDrawData(drawoderset);
    }
    public void SetGridAdapter(){
        mScoreGridView.setAdapter(new AppsAdapter());
        mScoreGridView.  setColumnWidth(PicViewWidthOrg);
        mScoreGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override 
                public void onItemClick(AdapterView<?> arg0, View arg1, int iPageId, long arg3) {
                    mScale = (float)pv[iPageId].getWidth() / (float)PicViewWidthOrg;
                    if (iPageId < PicViewCount) {
                        System.out.println("onClick------->>iPageId: " + iPageId);
                        if (pv[iPageId].mScale > 0){
                            float curk = pv[iPageId].mScale / ImgAndViewK;
                            if ( (pv[iPageId].mScale <= 1) ){
                                ObEPianoAndroidJavaAPI.OnMouseMove(iPageId, (int) (pv[iPageId].iXInPage / curk), (int) (pv[iPageId].iYInPage / curk));
                            }
                            else{
                                ObEPianoAndroidJavaAPI.OnMouseMove(iPageId, (int) ((pv[iPageId].iXInPage +pv[iPageId].OffsetX)/ curk), (int) (pv[iPageId].iYInPage / curk));
                            }

                        }
                        else{
                            System.out.println("setOnClickListener, error, pv["+iPageId+"].mScale is 0.");
                        }

                        
                    }//end if
                    int[] MouseLinePara = ObEPianoAndroidJavaAPI.QueryMouseLine();
                    if (MouseLinePara.length != 6){
                        System.out.println("setOnClickListener, error, MouseLinePara.leng is "+MouseLinePara.length);
                    }
                    else{
                        for (int ii=0;ii<PicViewCount;ii++){
                            pv[ii].mMouseTimeSlice_iPageId = -1;
                        }
                        if ((MouseLinePara[0] >= 0 ) && (MouseLinePara[0] < PicViewCount)){
                            pv[MouseLinePara[0]].mMouseTimeSlice_iPageId = MouseLinePara[0];
                            pv[MouseLinePara[0]].mMouseTimeSlice_iBarId = MouseLinePara[1];
                            pv[MouseLinePara[0]].mMouseTimeSlice_xInPage = MouseLinePara[2];
                            pv[MouseLinePara[0]].mMouseTimeSlice_y0InPage = MouseLinePara[3];
                            pv[MouseLinePara[0]].mMouseTimeSlice_y1InPage = MouseLinePara[4];
                            pv[MouseLinePara[0]].mMouseTimeSlice_iTsId = MouseLinePara[5];
                        }
                        for (int ii=0;ii<PicViewCount;ii++){
                            pv[ii].postInvalidate();
                        }
                    }
                }
            });
		mScoreGridView.setWillNotDraw(false);
    }
    int LoadAPage(int idx, boolean force){
        pv[idx].LoadAPage(force);
        return 1;
    }
    void CachProcess(int idx){
        if ( ! (PicViewCount > 0)){
            return;
        }
        if (pv[PicViewCount-1] == null){
            Log.e("WG", "adapter null pv[].");
            return;
        }
        for (int i=idx-2; (i<PicViewCount) && (i<=idx+2); i++ ){
            if (i<0){
                continue;
            }
            if ( (i>=idx-1) && (i<=idx+1)){
                if ( (pv[i].mBitmapPeer == null) || (pv[i].ReDraw == 1)){
                    LoadAPage(i,false);
                }
            }
            else{
                if (pv[i].mBitmapPeer != null){
                    if(pv[i].mDirty || (pv[i].IsCached() == 0)){
                        pv[i].Cach();
                    }
                    pv[i].setBackground(null);
                    pv[i].clear();
                }
            }
        }
    }

}
