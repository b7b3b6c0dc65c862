/*
 * Keeps one handwriting stroke in sync between two peers over an inband channel, and acts as
 * either the sender or the receiver. As sender, AppendData writes the full point list, or a
 * removal flag, after a 36-byte id header. As receiver, rcv stores incoming points in the Hand and
 * flips the object to answer with ACKs carrying its point count. ACKs received by the sender mark
 * the Hand synced. PeriodicalTask and AddPoint raise NewDataIndication, which gates the next
 * AppendData call.
 */
package android.epiano.com.commutil;

import android.util.Log;

public class CTrHandwrite extends CTr{
	byte[] outputdata;
	long userid = -1;
	public int handwriteId = -1;
	public Hand handwrite = null;
	public int pageid = -1;														// page id
	boolean client = true;														// sender (true) or receiver of the handwrite
	public byte fingerup = 0;
	boolean drawed = false;
	public boolean mRmved = false;												// flag to indicate the handwrite is removed
	public int viewW=0, viewH=0;
	boolean notified = false;
	private static String TAG = "Video";
	
	int outputdatalen = 0;
	public void Release() {
		if (handwrite != null){
			handwrite.clear();
		}
	}
	boolean NewDataIndication = false;
	/**
	 * Requires a non-null hand, since the page id is copied from it.
	 */
	public void setHand(Hand hand, int id){
		
		handwrite = hand;
		handwriteId = id;
		pageid = handwrite.pageid;
		
	}
	public CTrHandwrite(){
		super();
		// set type.....
		type = CTr.TR_TYPE.TR_TYPE_HANDWRITE_SYNC;
	}
	/**
	 * INBAND_TR_HANDWRITE_SYNC		user's handwrite sync content
	 * INBAND_TR_HANDWRITE_ACK		handwrite received notification
	 *  
	 */
	enum INBAND_TR{
		INBAND_TR_NULL,
		INBAND_TR_HANDWRITE_SYNC,
		INBAND_TR_HANDWRITE_ACK,
		INBAND_TR_OPEN_SCO,
		INBAND_TR_OPEN_SCO_ACK
	}
	
	@Override
	public int rcv(String ssrc, int size, int rate, byte[] data, int offset, int size2) {
		int t=offset;
		
		t+=36;								// skip the transaction header
		int cmd = getushort(data, t);
		t+=2;
		if(cmd==INBAND_TR.INBAND_TR_HANDWRITE_SYNC.ordinal()){
			// Receiving a sync makes this object a receiver, so later AppendData calls emit ACKs
			// instead of point data.
			client = false;					// 作为服务器端的handwrite处理（将peer端的graphicsent直接发出去，便于监听）
			byte mrm = data[t];
			t++;
			if(mrm>0){
				if(!mRmved){
					mRmved = true;
					drawed = false;				// 新一轮的设置, 需要重绘
				}
			}else{
				userid = getint(data, t);
				t+=4;
				handwriteId = getushort(data, t);
				t+=2;
				int maxpointcount = getushort(data, t);
				t+=2;
				int startpointindex = getushort(data, t);
				t+=2;
				pageid = getushort(data, t);
				t+=2;
				fingerup = data[t];
				t++;
				// create the handwrite if not already present
				if(null == handwrite)
					handwrite = new Hand(pageid, userid);
				// Payload length is the bytes left in this packet after the fixed fields.
				int datalen = size2-(t-offset);		// calc the data length
				int newpointcount = maxpointcount-startpointindex;
				// Example: maxpointcount 10 and startpointindex 4 give 6 points, which need 24
				// bytes. With only 20 bytes left, the count is clamped to 5, and a negative count
				// becomes 0.
				if( newpointcount*4 != datalen ){	// 4 is the unit of point
					Log.e(TAG, "SavePeerHandwrite(), data format error, newpointcount: "+newpointcount+", dataleft: "+datalen);
					newpointcount = Math.max(0, Math.min(newpointcount, datalen/4));
				}
				for(int i=0; i<newpointcount; i++,startpointindex++){
					int x = getushort(data, t);
					t+=2;
					int y = getushort(data, t);
					t+=2;
					AddPoint(startpointindex, x, y);
				}
				if( newpointcount > 0 ){		// new points increased, then the view need to be redraw...
					drawed = false;
				}
			}
			NewDataIndication = true;
		}else if(cmd==INBAND_TR.INBAND_TR_HANDWRITE_ACK.ordinal()){
			// 本地发送，收到ACK
			boolean mrm = data[t]>0;
			t++;
			int pointcountack = getushort(data, t);
			Log.e(TAG, "Handwrite ack got.........., pointcountAck: "+pointcountack);
			if(mRmved){
				// 针对remove ack的处理
				if(mRmved==mrm){
					// 对端同意remove handwrite 
					handwrite.synced = true;
					setResendInterval(Integer.MAX_VALUE);
				}
			}else{
				// The stroke is synced once the peer holds exactly as many points as the local
				// Hand.
				if( handwrite.getsize() == pointcountack ){
					handwrite.synced = true;
				}
			}
		}
		return 1;
	}

	@Override
	public int TimeOutNotify() {
		// Reports a timeout only on the first call. Later calls return 0.
		if(notified)
			return 0;
		notified = true;
		Log.e(TAG, "Handwrite TimeOutNotify().");
		return 1;
	}

	@Override
	public int PeriodicalTask(long now) {
		// resend interval
		if( now-LastT>=resendInterval ){
			LastT = now;
			retrytimes++;
			NewDataIndication = true;		// for resend
			return 1;
		}
		return 0;
	}

	public int AddPoint(int x, int y){
		NewDataIndication = true;
		return handwrite.addapoint(x, y);
	}
	public int AddPoint(int index, int x, int y){
		NewDataIndication = true;
		return handwrite.addapoint(index, x, y);
	}
	public boolean FingerupAndSynced(){
		return (fingerup>0) && handwrite.synced;
	}
	@Override
	public int AppendData(byte[] output, int offset) {
		// Returns 0 bytes unless new data or a resend is pending. The flag is cleared before
		// writing.
		if(!NewDataIndication){
			return 0;
		}
			
		NewDataIndication = false;		// flag for the new data indication
		outputdata = output;
		int t=offset;
		AddItem(outputdata, uniqueId.getBytes(), 36, offset);
		t += 36;
		if(client){
			
			// page id，
			// handwrite commands.
			Log.e(TAG, "AppendData(), send hw ....................."); 
			setushort(outputdata,t, INBAND_TR.INBAND_TR_HANDWRITE_SYNC.ordinal());
			t+=2;
			if(mRmved){
				outputdata[t]=(byte)1;
				t++;
			}else{
				outputdata[t]=(byte)0;
				t++;
				setint(outputdata,t,(int)userid);
				t+=4;
				setushort(outputdata,t,handwriteId);
				t+=2;
				setushort(outputdata,t, handwrite.getsize());
				t+=2;
				// Start index is always 0, so the receiver rewrites the whole stroke from its
				// first point.
				setushort(outputdata,t, 0);
				t+=2;
				setushort(outputdata,t, pageid);
				t+=2;
				outputdata[t] = fingerup;
				t++;
				for(int j=0; j<handwrite.count; j++){
					int x = handwrite.mPoints[j].x;
					int y = handwrite.mPoints[j].y;
					setushort(outputdata, t, x);
					t+=2;
					setushort(outputdata, t, y);
					t+=2;
				}
			}
		}else{
			Log.e(TAG, "AppendData(), send hw ACK .....................");
			// ACK
			setushort(outputdata,t, INBAND_TR.INBAND_TR_HANDWRITE_ACK.ordinal());
			t+=2;
			outputdata[t] = (byte)((mRmved)?1:0);
			t++;
			setint(outputdata,t,(handwrite == null) ? 0 : handwrite.getsize());
			t+=4;
		}
		// Number of bytes written, header included.
		return t-offset;
	}
	public int Go() {
		return 1;
	}
}
