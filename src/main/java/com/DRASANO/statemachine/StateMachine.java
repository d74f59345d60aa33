package com.DRASANO.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Messages are handled on this machine's own HandlerThread, and exactly one registered state is
 * current at a time.
 */
public class StateMachine {

	protected StateMachine(String name)
	{
		mThread = new HandlerThread(name);
		mThread.start();
		this.mStates = new Vector<State>(1);
		this.initComplete = false;
		mHandler = new MsgHandler(mThread.getLooper(), this);
	}
	
	public boolean startSM(){
		if(this.initComplete == true)
		{
			this.logsm("startSM","SM already Started");
        	return true;
		}
		else
		{
			// Send under the lock so the handler's notify cannot happen before wait()
			synchronized (this) 
    		{
				// The start message jumps the queue; the handler sets initComplete before it
				// notifies. A looper that quitSM has stopped takes no message, and nothing would notify.
				if (!mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(START_SM_MSG)))
					return false;
				try {
					wait();
    			}catch (Exception e) {
    				this.logsm("startSM", "wait exception"+e.getClass());
    			}
 			}
		}
		return true;
	}
	
	public  boolean quitSMNow()
	{
		if(initComplete == false)
		{
			logsm("quitSM" , "SM not started yet");
			return false;
		}
		if (Looper.myLooper() == mThread.getLooper())
		{
			// Called by a state on the handler thread, which alone could handle the quit message.
			initComplete = false;
			this.cleanupSM();
			return true;
		}
		synchronized (this) 
		{
			// Front of queue, so pending messages are not handled before the quit is acknowledged.
			this.mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(QUIT_SM_MSG));
			try {
				wait();
			}catch (Exception e) {
				this.logsm("startSM", "wait exception"+e.getClass());
			}
		}
		// Runs after the handler thread has cleared initComplete; the looper is stopped and states
		// and deferred messages are dropped.
		this.cleanupSM();
		return true;
	}
	
	public  boolean quitSM(){
		if(this.initComplete == false)
		{
			logsm("quitSM" , "SM not started yet");
			return false;
		}
		if (Looper.myLooper() == mThread.getLooper())
		{
			// Called by a state on the handler thread, which alone could handle the quit message;
			// messages still pending are dropped.
			initComplete = false;
			this.cleanupSM();
			return true;
		}
	
		synchronized (this) 
		{
			// Queued at the back, so every message already pending is handled before the quit.
			mHandler.sendMessage(mHandler.obtainMessage(QUIT_SM_MSG));
			try {
				wait();
			}catch (Exception e) {
				this.logsm("startSM", "wait exception"+e.getClass());
			}
			
		}
		this.cleanupSM();
		return true;
	}
	
	public   boolean isSmInitComplete()
	{
		return this.initComplete;
	}
	
	
	public boolean addState(State S)
	{
		// Duplicates are detected with equals through Vector.contains.
		if(mStates.contains(S)!= true){
			this.logsm(":addState :", S.getName() + " added");
			return this.mStates.add(S);
		}
		else{
			this.logsm(":addState :", "State already present");
			return false;
		}		
	}
	
	public boolean setInitialState(State S)
	{
		if(mStates.contains(S)!= true){
			this.logsm(":setInitialState :", "Not Present in SM");
			return false;
		}
		else{
			this.currState = S;
		}
		return true;
	}
	
	public State getCurrState()
	{
		return this.currState;
	}
	
	public State getPrevState()
	{
		return this.prevState;
	}
	
	
	public boolean transitionTo(State S)
	{		
		if(mStates.contains(S)!= true){
			this.logsm(":transitionTo :", "Not Present in SM");
			return false;
		}
		else{ 
			// currState must already be set through setInitialState, or this throws on the first
			// transition.
			this.currState.exit();
			this.prevState = this.currState;
			this.currState = S;
			this.currState.enter();
		}
		// Deferred messages are replayed only after the new state's enter() has run, so the new
		// state handles them.
		this.moveDfrMsgsInFront();
		return true;
		
	}
	
	private final	String TAG_FILE	= StateMachine.class.getSimpleName();
	private static final boolean		DBG			= true;
	private static final  int START_SM_MSG = -1;
	private static final  int QUIT_SM_MSG = -2;
	
	State currState;
	State prevState;
	Vector<State> mStates;
	
	private boolean initComplete;
	private final ArrayList<Message> mDfrMsgList = new ArrayList<Message>(); 

	private MsgHandler mHandler;
	private HandlerThread mThread;
	
	private void logsm(String apiName,String msg) {
		if(DBG){
			Log.d(TAG_FILE, apiName+msg);
		}
   }
	
	public Message obtainMessage ()
	{
		// Every obtain, send, has and remove wrapper below returns null, false or nothing until
		// startSM has completed.
		if(this.initComplete == false)
		{
			return null;
		}
		return this.mHandler.obtainMessage();
	}
	
	public Message obtainMessage(int what)
	{
		if(this.initComplete == false)
		{
			return null;
		}
		return this.mHandler.obtainMessage(what);
	}
		
	public Message obtainMessage(int what ,Object obj )
	{
		if(this.initComplete == false)
		{
			return null;
		}
		return this.mHandler.obtainMessage(what,obj);
	}
	
	public Message obtainMessage(int what ,int arg1,int arg2)
	{
		if(this.initComplete == false)
		{
			return null;
		}
		return this.mHandler.obtainMessage(what ,arg1,arg2);
		
	}
	
	public Message obtainMessage(int what,int arg1 ,int arg2 ,Object obj)
	{
		if(this.initComplete == false)
		{
			return null;
		}
		return this.mHandler.obtainMessage(what,arg1 ,arg2 ,obj);
		
	}
	
	
	public boolean  hasMessage (int what)
	{
		if(this.initComplete == false)
		{
			return false;
		}
		return this.mHandler.hasMessages(what);
	}
	
	public boolean hasMessage(int what ,Object obj)
	{
		if(this.initComplete == false)
		{
			return false;
		}
		return this.mHandler.hasMessages(what ,obj);
	}
	
	public void removeMessage (int what)
	{
		if(this.initComplete == false)
		{
			return ;
		}
		this.mHandler.removeMessages(what);
	}
	
	public void removeMessage(int what ,Object obj)
	{
		if(this.initComplete == false)
		{
			return ;
		}
		this.mHandler.removeMessages(what, obj);
	
	}
	
	//The message send API for passing a messasge to other framework
	//these are same below other then the name.
	
	public  boolean sendEmptyMessage(int what)
	{
		if(this.initComplete == false)
		{
			return false;
		}
		return this.mHandler.sendEmptyMessage(what);
	}
	
	public  boolean sendEmptyMessageDelayed (int what, long delayMillis)
	{
		if(this.initComplete == false)
		{
			return false;
		}
		return this.mHandler.sendEmptyMessageDelayed(what ,delayMillis);
	}
	public  boolean sendMessage (Message msg)
	{
		if(this.initComplete == false)
		{
			return false;
		}
		return this.mHandler.sendMessage(msg);
	}
	
	public  boolean sendMessageDelayed(Message msg,long delayMillis)
	{
		if(this.initComplete == false)
		{
			return false;
		}
		return this.mHandler.sendMessageDelayed(msg, delayMillis);
	}
	
	public  boolean sendMessageAtFrontOfQueue(Message msg)
	{
		if(this.initComplete == false)
		{
			return false;
		}
		return this.mHandler.sendMessageAtFrontOfQueue(msg);
	}
	
	
	//Message defer APIs which needs implementation of msg extra queue
	//these handle this scenarioo in which a state can not handle a msg till
	//other state or kernal do some job ,so defer this msg and when
	//the state's job is done,state can put that deffered msg in front of the q
	public  boolean deferMessage (Message msg)
	{
		this.logsm(":deferMessage :", msg.toString());
		// Store a copy, since the Looper recycles the passed Message once handleMessage returns.
		Message queMsg = new Message();
		queMsg.copyFrom(msg);
		mDfrMsgList.add(queMsg);
		return true;
	}
	
	
	private void moveDfrMsgsInFront()
	{
		// Walk backwards because each message is pushed to the front of the queue, so deferred A,
		// B, C are sent C, B, A and end up queued as A, B, C.
		for(int i = mDfrMsgList.size()-1; i >= 0; i--)
        {
        	this.logsm(":moveDfrMsgsInFront :","msg.what = " + mDfrMsgList.get(i).what);
        	// Deferred RSP_DEACTIVATE messages go to the QRSAppStatemachine instance instead of
        	// this handler.
        	if(mDfrMsgList.get(i).what == QRSAppStatemachine.RSP_DEACTIVATE)
			{
				QRSAppStatemachine.getSMInstance().sendMessage(mDfrMsgList.get(i));
			}
        	else if(mDfrMsgList.get(i).what > 0)
        	{//If msg what positive send to the SM thread otherwise if 0 or less it will be for App Thread.
        		sendMessageAtFrontOfQueue(mDfrMsgList.get(i));
        	}
        }	
		mDfrMsgList.clear();
	}
	
	
	public boolean hasDeferMessage(int what)
	{
		Iterator<Message> itr =  mDfrMsgList.iterator();
		while(itr.hasNext()){
			Message msg =  itr.next();
			if(msg.what == what){
				return true;
			}
		}
		return false;
	}
	
	public void removeDfrMessage (int what)
	{
		Iterator<Message> itr =  mDfrMsgList.iterator();
		while(itr.hasNext()){
			Message msg =  itr.next();
			if(msg.what == what){
  				// Only the first deferred message with this what is removed.
  				itr.remove();
				break;
			}
		}
	}
	
	public Message getCurMsgHandled()
	{
		// The last message dispatched, written on the handler thread.
		return this.mHandler.currMsg;
	}
	
	private class  MsgHandler extends Handler
	{
		 
		private final StateMachine sm;
		public Message currMsg ; 
		public MsgHandler (Looper mLooper,StateMachine stateMachine)
		{
			super(mLooper);
			sm =stateMachine;
		}
		
		@Override
		public final void handleMessage(Message msg)
		{
			logsm(" :handleMessage ", msg.toString());
			// A copy, since the Looper recycles msg once this returns.
			currMsg = Message.obtain(msg);
			if(msg.what == START_SM_MSG)
			{	
				sm.initComplete =true;
				synchronized (sm) 
				{
					sm.notify();
					return ;
				}
			}
			if(msg.what == QUIT_SM_MSG)
			{
				this.sm.initComplete =false;
				synchronized (sm) 
				{
					sm.notify();
					return;
				}
			}
			
			// Any other message goes to the current state, which must be non-null by now.
			sm.currState.processMessage(msg);
		}

	}
	
	private void cleanupSM()
	{
		logsm(":cleanupSM :", "Start");
		mThread.quit(); //Terminate the SM thread.
			
		this.mStates.clear();
		this.mDfrMsgList.clear();
		
		logsm(":cleanupSM :", "END");
	}
	
}
