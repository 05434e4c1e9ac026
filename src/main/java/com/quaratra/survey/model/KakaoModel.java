package com.quaratra.survey.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class KakaoModel {

	private static final String TAG = "KakaoModel";
	
	private static final boolean DEBUG = true;
	
	private static KakaoModel pSingleton;



	/**
	 * The lazy creation has no locking, so two threads calling at once can each build their own
	 * instance.
	 */
	public static KakaoModel getSharedInstance() {
		
		if (DEBUG)
			Log.i(TAG, "getSharedInstance");
		
		if (KakaoModel.pSingleton == null) {
			KakaoModel.pSingleton = new KakaoModel();
		}

		return KakaoModel.pSingleton;
	}

	// Kakao User Data Callback
	public static interface kakaoUserDataCallback {

		void kakaoUserDataCreated(boolean result);

	}



		
		/**
		 * 
		 **********************
		* makeSendToKakaoFriendMessage
		* sends a selected test to a kakao friend through the dwitte server
		* 
		* @param userId : Logined User Id
		* @param friendId : KakaoTalk Friend Id
		* @param testId : selected Test Id
		 */
		
		//Send To KakaoFriend Message Callback
		public static interface sendToKakaoFriendMessageCallback {
			
			void sendToKakaoFriendMessageCreated(boolean result, String msg);
		}
		
		
		/**
		 * Returns at once; the request runs on a new thread and the result arrives through the
		 * callback on that thread, not on the UI thread.
		 */
		public void makeSendToKakaoFriendMessage(sendToKakaoFriendMessageCallback callback, String userId
				, String friendId
				,String testId) {
				
				if (DEBUG)
					Log.i(TAG, "makeInitialDwitteData");

				if (callback == null || userId == null
						|| friendId == null || testId == null) {
					throw new IllegalArgumentException();
				}

				Thread sendToKakaoFriendMessageThread = new Thread(
						new ServerCreateSendToKakaoFriendMessage(callback, userId,
								friendId,testId));

				sendToKakaoFriendMessageThread.start();

			}
		

		/*********************
		 * 
		 * Initial Process Dwitte Server User Login result callback
		 * 
		 * Server request carries kakaoId or facebookId, deviceUuid, type, loginType, versionName
		 * 
		 */
		
		
		public static interface initialDwitteDataCallback {
			
			void initialDwitteDataCreated(boolean result, String[] userDwitte);
		}
			/**
			 * 
			 * Dwitte App KakaoLogin  Server Connect
			 * 
			 */
			
				public void makeInitialDwitteData(initialDwitteDataCallback callback, Context context, String deviceUuid, String kakaoId) {
					
					if (DEBUG)
						Log.i(TAG, "makeInitialDwitteData");
	
					// Only callback and context are checked; a null id is passed on and may fail
					// later inside the worker.
					if (callback == null || context == null) {
						throw new IllegalArgumentException();
					}
	
					Thread createInitialDwitteUserDataThread = new Thread(
							new ServerCreateInitialDwitteDataAction(callback, context, deviceUuid, kakaoId));
	
					createInitialDwitteUserDataThread.start();
	
				}
				
				/**
				 * 
				 * Dwitte App Facebook Server Connect
				 * 
				 */
				
				public void makeInitialDwitteDataForFacebook(initialDwitteDataCallback callback, Context context, String deviceUuid, String facebookId) {
					
					if (DEBUG)
						Log.i(TAG, "makeInitialDwitteData");
	
					if (callback == null || context == null) {
						throw new IllegalArgumentException();
					}
	
					// Uses the same action class as the Kakao login, so the Facebook id travels in
					// the parameter slot of the Kakao user name.
					Thread createInitialDwitteUserDataThread = new Thread(
							new ServerCreateInitialDwitteDataAction(callback, context, deviceUuid, facebookId));
	
					createInitialDwitteUserDataThread.start();
	
				}
				
		
		/************************************************************************
		 * 
		 * Dwitte Delete Kakao Friend Message Process
		 * 
		 */
		
		/** return Delete Kakao Friend Message Result Callback */
				public static interface deleteMessageFromKakaoFriendCallback {
					void deleteMessageFromKakaoFriendCreated(boolean result);
				}
				
				
				
				
				/**
				 * These static starters launch one new thread per call with no limit or cancel, so
				 * repeated taps send repeated requests.
				 */
				public static void makeDeleteMessageFromKakaoFriend(deleteMessageFromKakaoFriendCallback callback, String userId, String testId, String deleteId) {
					
					if (DEBUG)
						Log.i(TAG, "makeDeleteMessageFromKakaoFriend");

					if (callback == null || userId == null
							|| deleteId == null || testId == null) {
						throw new IllegalArgumentException();
					}

					Thread deleteMessageThread = new Thread(
							new ServerCreateDeleteMessageFromKakaoFriend(callback, userId,
									testId,deleteId));

					deleteMessageThread.start();

				}
		
		
		
		
		/************************************************************************
		 * 
		 * Dwitte Receive Kakao Friend Message Process
		 * 
		 */
		
		/** return Receive Kakao Friend Message Result Callback */
		public static interface receiveMessageFromKakaoFriendCallback {
			void receiveMessageFromKakaoFriendCreated(String result,
					ArrayList<ReceiveModel> receiveModels);
		}

				
				/**
		 * Requests the messages Kakao friends sent to this user
		 * 
		 * @param kakaoId : Logined KakaoId
		 * @param callback
		 */
		
			public static void makeReceiveMessageFromKakaoFriend(receiveMessageFromKakaoFriendCallback callback, String kakaoId) {
				
				if (DEBUG)
					Log.i(TAG, "makeInitialDwitteData");

				if (callback == null || kakaoId == null) {
					throw new IllegalArgumentException();
				}

				Thread createReceiveMessageFromKakaoFriend = new Thread(
						new ServerCreateReceiveMessageFromKakaoFriend(callback, kakaoId));

				createReceiveMessageFromKakaoFriend.start();

			}
			
			
			/**
			 * Feedback Result Data Callback Method  
			 */
			
			public static interface feedbackDataCallback {
				
				void feedbackDataCreated(boolean result);
			}
			
			public static void makeFeedback(feedbackDataCallback callback, String userSrl, String image, String division, String email,
					String content,Context appContext, String pixels) {
				
				if (DEBUG)
					Log.i(TAG, "makeFeedback");

				if (callback == null || userSrl == null) {
					throw new IllegalArgumentException();
					
				}

				Thread feedbackThread = new Thread(
						new ServerCreateFeedback(callback, userSrl, image, division, email, content,appContext, pixels));

				feedbackThread.start();

			}
			
			
			
			/**
			 * Kakao Friend Application Setting Button TouchEvent UnRegister Data Callback Method  
			 */
			
			public static interface kakaoUnregisterUserDataCallback {
				
				void kakaoUnregisterUserDataCreated(boolean result);
			}
			
			public static void makeUnregisterKakao(kakaoUnregisterUserDataCallback callback, String userSrl) {
				
				if (DEBUG)
					Log.i(TAG, "makeUnregisterKakao");

				if (callback == null || userSrl == null) {
					throw new IllegalArgumentException();
					
				}

				Thread createUnregisterKakaoDataThread = new Thread(
						new ServerCreateUnregisterKakao(callback, userSrl));

				createUnregisterKakaoDataThread.start();

			}
		
	
	
	
}
