// Stand-in for the RongCloud IM client (io.rong), an outside library that no registry serves as a
// jar: a small working in-process chat service written from this app's calls.
//
// - A token names its user: the part after its last ':' ("rong:u1" is user "u1"), or the whole
//   token when it has no ':'. A null or empty token is incorrect.
// - connect makes the token's user this process's own client, the one getInstance() returns; a
//   client connected before stays connected as another user, reachable through the RongIMClient
//   its connect returned.
// - A message sent to a chat room reaches every other member of the room; this process's
//   receive listener hears what reaches its own client. The sender does not get its own message
//   back. No history is kept, so joinChatRoom's count brings nothing.
// - Every callback is delivered on the main looper.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class RongIMClient {

	public enum ErrorCode {
		NOT_CONNECTED, NOT_IN_CHATROOM
	}

	public abstract static class ConnectCallback {
		public abstract void onTokenIncorrect();

		public abstract void onSuccess(String userId);

		public abstract void onError(ErrorCode errorCode);
	}

	public abstract static class OperationCallback {
		public abstract void onSuccess();

		public abstract void onError(ErrorCode errorCode);
	}

	public abstract static class SendMessageCallback {
		public abstract void onSuccess(Integer messageId);

		public abstract void onError(Integer messageId, ErrorCode errorCode);
	}

	public interface OnReceiveMessageListener {
		/** left: how many more messages are waiting; always 0 here. */
		boolean onReceived(Message message, int left);
	}

	/** Connected clients by user id. */
	private static final Map<String, RongIMClient> clients = new HashMap<String, RongIMClient>();
	/** Members of each chat room, by room id. */
	private static final Map<String, Set<RongIMClient>> rooms = new HashMap<String, Set<RongIMClient>>();
	private static RongIMClient own = new RongIMClient(null);
	private static OnReceiveMessageListener receiveListener;
	private static int lastMessageId;

	/** Null until connected. */
	private final String userId;

	private RongIMClient(String userId) {
		this.userId = userId;
	}

	public static synchronized RongIMClient connect(String token, final ConnectCallback callback) {
		if (token == null || token.isEmpty()) {
			post(new Runnable() {
				@Override
				public void run() {
					callback.onTokenIncorrect();
				}
			});
			return null;
		}
		final String userId = token.substring(token.lastIndexOf(':') + 1);
		RongIMClient client = clients.get(userId);
		if (client == null) {
			client = new RongIMClient(userId);
			clients.put(userId, client);
		}
		own = client;
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(userId);
			}
		});
		return client;
	}

	public static synchronized RongIMClient getInstance() {
		return own;
	}

	public static synchronized void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		receiveListener = listener;
	}

	public void joinChatRoom(String roomId, int defMessageCount, final OperationCallback callback) {
		synchronized (RongIMClient.class) {
			if (userId == null) {
				post(new Runnable() {
					@Override
					public void run() {
						callback.onError(ErrorCode.NOT_CONNECTED);
					}
				});
				return;
			}
			Set<RongIMClient> members = rooms.get(roomId);
			if (members == null) {
				members = new LinkedHashSet<RongIMClient>();
				rooms.put(roomId, members);
			}
			members.add(this);
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess();
			}
		});
	}

	public void quitChatRoom(String roomId, final OperationCallback callback) {
		synchronized (RongIMClient.class) {
			Set<RongIMClient> members = rooms.get(roomId);
			if (members != null) {
				members.remove(this);
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess();
			}
		});
	}

	/** Sends content to the members of chat room targetId; pushContent is not used here. */
	public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
			String pushContent, final SendMessageCallback callback) {
		final Integer messageId;
		synchronized (RongIMClient.class) {
			final Set<RongIMClient> members = rooms.get(targetId);
			if (userId == null || members == null || !members.contains(this)) {
				final ErrorCode error = userId == null ? ErrorCode.NOT_CONNECTED : ErrorCode.NOT_IN_CHATROOM;
				post(new Runnable() {
					@Override
					public void run() {
						callback.onError(null, error);
					}
				});
				return;
			}
			messageId = ++lastMessageId;
			final Message message = new Message(userId, content);
			if (own != this && members.contains(own) && receiveListener != null) {
				final OnReceiveMessageListener listener = receiveListener;
				post(new Runnable() {
					@Override
					public void run() {
						listener.onReceived(message, 0);
					}
				});
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(messageId);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
