/*
 * An Application subclass that, at startup, replaces the process-wide default handler for uncaught
 * exceptions. When any thread throws an uncaught exception, the handler logs it, closes all
 * activities, sets an alarm to relaunch IntroActivity about five seconds later, and then ends the
 * process with exit status 2.
 */
package com.lorletra.proptt.upload.data;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lorletra.proptt.upload.core.WriteLogging;
import com.lorletra.proptt.upload.ui.IntroActivity;
import com.lorletra.proptt.upload.utils.ActivityManager;

public class MultidexApplication extends Application {

		@Override
		public void onCreate() {
			super.onCreate();
			// Runs right after super.onCreate(), so the handler is in place before any activity
			// starts.
			setException();
		}

		/**
		 * 최초 실행 클래스 상속받아 일정 시간 후 
		 * 어플리케이션 재시작
		 */
		protected void setException(){
			// 기본 Exception를 오버라이드한다.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				// Exception이 발생했을때. Thread에서 한테, Exception 정보도 같이 포함시킨다.
				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					e.printStackTrace();

					// If the exception has no message, string concatenation writes "null" into the
					// log line.
					WriteLogging.getInstance(getApplicationContext()).writeLog("APP", "Application,Exception,," + e.getMessage());

					// Runs before the relaunch is scheduled, so no old activity survives alongside
					// the new IntroActivity.
					ActivityManager.getInstance().finishAllActivity();

					Intent intent = new Intent(getApplicationContext(),IntroActivity.class);
					// Request code 99 together with FLAG_ONE_SHOT means this PendingIntent can
					// fire only once.
					PendingIntent reboot = PendingIntent.getActivity(getApplicationContext(), 99, intent, PendingIntent.FLAG_ONE_SHOT);
					AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
					//재가동시간 (5초 후)
					am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000L, reboot);

					// The alarm is already registered with the system, so it still fires after
					// this process ends.
					System.exit(2);
				}
			});
		}
}
