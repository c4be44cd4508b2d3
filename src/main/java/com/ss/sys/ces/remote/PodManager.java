/*
 * Obtains a pod value from a remote service and then polls for a bean tied to it, all on one
 * handler thread. start creates that thread and posts fetchPod. A reply is parsed for "pod", and
 * then a runnable is posted that records itself as pollTask and calls fetchBean. fetchBean sends
 * the pod and the last bean, stores the returned bean, and re-posts pollTask five minutes later.
 * Failed calls are retried with counters capping each kind at five.
 */
package com.ss.sys.ces.remote;

import android.os.Handler;
import android.os.HandlerThread;

import com.bytedance.retrofit2.b_2;
import com.bytedance.retrofit2.e;
import com.bytedance.retrofit2.v;
import com.bytedance.ttnet.utils.RetrofitUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PodManager {
	public static boolean hasPod = false;
	private static String bean;
	private static String pod;
	private static Handler handler;
	/**
	 * Only ever incremented, so at most five pod-fetch retries happen over the life of the class.
	 */
	private static int fetchFailures = 0;
	private static int accessFailures = 0;
	// Re-posted to refresh the bean every five minutes once a pod is known
	private static Runnable pollTask;

	public static void fetchPod() {
		PodApi api = RetrofitUtils.b("https://api.service.example/get").a(PodApi.class);
		api.fetchPod("TestBody").a(new e<com.bytedance.retrofit2.c.e>() {

			@Override
			public void a(b_2<com.bytedance.retrofit2.c.e> call, v<com.bytedance.retrofit2.c.e> response) {
				try {
					// The body is read in 4096-byte chunks until read returns 0 or -1, then parsed
					// as JSON whose "pod" value is kept as text.
					byte[] buffer = new byte[4096];
					InputStream input = response.e().x_();

					int length = 0;
					String result = "";
					while (true) {
						length = input.read(buffer, 0, 4096);

						if (length > 0) {
							result += new String(buffer, 0, length);
						}

						if (length <= 0) {
							break;
						}
					}

					if (!result.trim().equals("")) {
						JSONObject json = new JSONObject(result);

						pod = String.valueOf(json.get("pod"));

						if (pod != null && pod.length() > 0) {
							hasPod = true;
						}
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}

				// This runs even when reading or parsing failed; fetchBean then returns at once if
				// no pod was stored. The runnable saves itself as pollTask so that fetchBean's
				// callbacks can post it again.
				handler.post(new Runnable() {

					@Override
					public void run() {
						pollTask = this;
						fetchBean();
					}
				});
			}

			@Override
			public void a(b_2<com.bytedance.retrofit2.c.e> call, Throwable error) {
				fetchFailures++;

				// For the first five failures, the fetch is retried immediately on the handler
				// thread.
				if (fetchFailures <= 5) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							fetchPod();
						}
					});
				}
			}
		});
	}

	public static String getPod() {
		if (pod != null && pod.length() > 0) {
			return pod;
		}
		return "";
	}

	public static void fetchBean() {
		if (pod == null) {
			return;
		}

		PodApi api = RetrofitUtils.b("https://api.service.example/access").a(PodApi.class);
		Map<String, String> map = new HashMap<String, String>();
		map.put("pod", pod);
		// Once a bean has been received, it is sent back with each later access.
		if (bean != null) {
			map.put("bean", bean);
		}

		api.accessPod(map).a(new e<com.bytedance.retrofit2.c.e>() {
			@Override
			public void a(b_2<com.bytedance.retrofit2.c.e> call, v<com.bytedance.retrofit2.c.e> response) {
				try {
					byte[] buffer = new byte[4096];
					InputStream input = response.e().x_();

					int length = 0;
					String result = "";
					while (true) {
						length = input.read(buffer, 0, 4096);
						if (length > 0) {
							result += new String(buffer, 0, length);
						}

						if (length <= 0) {
							break;
						}
					}

					if (!result.trim().equals("")) {
						JSONObject json = new JSONObject(result);

						bean = String.valueOf(json.get("bean"));

						if (bean != null && bean.length() > 0) {}
					}
				}
				catch (Throwable t) {
					t.printStackTrace();
				}				
				
				// A reply schedules the next access 300000 ms (five minutes) later and clears the
				// failure count.
				handler.postDelayed(pollTask, 5*60*1000);
				accessFailures = 0;
			}

			@Override
			public void a(b_2<com.bytedance.retrofit2.c.e> call, Throwable error) {
				accessFailures++;

				// Up to five consecutive failures re-post pollTask with no delay; any reply resets
				// the count.
				if (accessFailures <= 5) {
					handler.postDelayed(pollTask, 0);
				}
			}
		});
	}

	public static void start() {
		startHandlerThread();
	}

	/**
	 * Creates the looper thread that every retry and poll is posted to. start must run before
	 * fetchPod, because fetchPod's callbacks use handler.
	 */
	private static void startHandlerThread() {
		HandlerThread thread = new HandlerThread("TestHandler");
		thread.start();
		handler = new Handler(thread.getLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				fetchPod();
			}
		});
	}
}
