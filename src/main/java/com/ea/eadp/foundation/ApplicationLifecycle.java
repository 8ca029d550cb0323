/*
 * Tracks the host app's activities through Application.ActivityLifecycleCallbacks: a count of
 * started activities answers whether the app is foregrounded, the last resumed activity is kept as
 * current until it pauses, and each resume is passed to the registered observers. initialize must
 * be called with the Application before any event can be seen; later calls only log a warning.
 * Activities created with AppLifecycleIgnore true in their bundle are held in a weak set and
 * skipped by the counting, the current-activity tracking and the observers.
 */
package com.ea.eadp.foundation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the host application's activities: which one is resumed, whether any is started, and
 * tells the registered observers when an activity resumes. The host app starts it once with its
 * Application. An activity created with "AppLifecycleIgnore" = true in its bundle is left out.
 */
public class ApplicationLifecycle implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Observer of the application's activity events.
	 */
	public static abstract class ActivityEventHandler
	{
		/**
		 * No-op default, so an observer overrides only the events it needs.
		 */
		public void onActivityResumed(final Activity activity)
		{
		}
	}

	/*
	 ******************************
	 * CONSTANTS
	 ******************************
	 */

	private static final String IGNORE_KEY = "AppLifecycleIgnore";
	private static final String TAG = "ApplicationLifecycle";

	/*
	 ******************************
	 * VARIABLES
	 ******************************
	 */

	private static ApplicationLifecycle ms_instance;

	/**
	 * Null until initialize; it also serves as the already-initialized flag.
	 */
	private Context m_applicationContext;
	private Activity m_currentActivity;
	/**
	 * Plus one on each start and minus one on each stop of a tracked activity; e.g. A starts, B
	 * starts, A stops leaves 1, still foregrounded.
	 */
	private int m_startedActivities = 0;
	/**
	 * Weak keys mean an ignored activity is not kept alive by this set, while onActivityDestroyed
	 * removes it explicitly.
	 */
	private final Set<Activity> m_ignoredActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
	/**
	 * Copy-on-write, so onActivityResumed iterates a snapshot even if an observer registers during
	 * the loop.
	 */
	private final List<ActivityEventHandler> m_observers = new CopyOnWriteArrayList<>();

	/*
	 ******************************
	 * PUBLIC METHODS
	 ******************************
	 */

	public static synchronized ApplicationLifecycle getInstance()
	{
		if (ms_instance == null)
		{
			ms_instance = new ApplicationLifecycle();
		}

		return ms_instance;
	}

	public synchronized void initialize(final Application application)
	{
		// A second call would register the callbacks twice and count every start and stop double,
		// so it returns early.
		if (m_applicationContext != null)
		{
			Log.warn(TAG, "ApplicationLifecycle is already initialized.");
			return;
		}

		m_applicationContext = application.getApplicationContext();
		application.registerActivityLifecycleCallbacks(this);
	}

	public Context getApplicationContext()
	{
		return m_applicationContext;
	}

	public Activity getCurrentActivity()
	{
		return m_currentActivity;
	}

	public boolean isAppInForeground()
	{
		return m_startedActivities > 0;
	}

	public void registerActivityEventObserver(final ActivityEventHandler observer)
	{
		// Duplicates are refused, so one observer is told of each resume only once.
		if (!m_observers.contains(observer))
		{
			m_observers.add(observer);
		}
	}

	/*
	 ******************************
	 * OVERRIDDEN METHODS
	 ******************************
	 */

	@Override
	public void onActivityCreated(final Activity activity, final Bundle savedInstanceState)
	{
		// Only a non-null bundle holding the key marks the activity; a bundle of null never does.
		if (savedInstanceState != null && savedInstanceState.getBoolean(IGNORE_KEY, false))
		{
			m_ignoredActivities.add(activity);
		}
	}

	@Override
	public void onActivityStarted(final Activity activity)
	{
		// Ignored state is fixed at creation, so starts and stops of one activity are counted in
		// pairs.
		if (!m_ignoredActivities.contains(activity))
		{
			m_startedActivities++;
		}
	}

	@Override
	public void onActivityResumed(final Activity activity)
	{
		if (m_ignoredActivities.contains(activity))
		{
			return;
		}

		m_currentActivity = activity;
		for (ActivityEventHandler observer : m_observers)
		{
			observer.onActivityResumed(activity);
		}
	}

	@Override
	public void onActivityPaused(final Activity activity)
	{
		// A pause of any other activity leaves the current one alone, which covers the order where
		// the next resume comes before the old pause.
		if (m_currentActivity == activity)
		{
			m_currentActivity = null;
		}
	}

	@Override
	public void onActivityStopped(final Activity activity)
	{
		if (!m_ignoredActivities.contains(activity))
		{
			m_startedActivities--;
		}
	}

	@Override
	public void onActivitySaveInstanceState(final Activity activity, final Bundle outState)
	{
	}

	@Override
	public void onActivityDestroyed(final Activity activity)
	{
		m_ignoredActivities.remove(activity);
	}
}
