/*
 * Holds the network state last reported by the connectivity receiver and checks whether the
 * portal's https port can be reached.
 */
package com.quariza.yjfjp;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * 网络状态及外网检测
 * 
 */

public class FuncHelper {
	/**
	 * The last state NetReceiver reported, in NetUtil's numbers; -2 means nothing new.
	 */
	public static int mNETWORKSTATE = -2;

	/**
	 * Whether the portal's https port answers. Its callers are on the main thread, where Android
	 * forbids network calls, so the connection is made on a worker thread that this waits for.
	 */
	public static boolean ping() {
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Socket socket = new Socket();
				try {
					// Gives up after 3000 ms. A refused or timed-out connect throws, which
					// task.get rethrows wrapped and the catch turns into false.
					socket.connect(new InetSocketAddress("www.portal.example", 443), 3000);
					return true;
				} finally {
					socket.close();
				}
			}
		});
		new Thread(task).start();
		try {
			// Blocks the calling thread until the worker ends, since get has no timeout of its
			// own.
			return task.get();
		} catch (Exception ex) {
			return false;
		}
	}
}
