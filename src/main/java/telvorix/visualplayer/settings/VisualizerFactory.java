/*
 * Builds visualizers by reflection from a fixed class list, and the list order gives the index
 * each visualizer is created by. Each class needs a constructor that takes only a Context. Any
 * reflective failure is printed, and null takes the place of that visualizer.
 */
package telvorix.visualplayer.settings;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

public class VisualizerFactory {
	private static Class<? extends Visualizer>[] visualizerClasses = new Class[]{
			SmoothCircleVisualizer.class,
			CircleVisualizer.class,
			RadialBarsVisualizer.class,
			VerticalBarsVisualizer.class,
			VerticalGroundedBars.class,
			ArcBarsVisualizer.class,
	};

	/**
	 * Returns null both for an index outside the list and for a failed construction.
	 */
	public static Visualizer create(int index, Context context) {
		Visualizer visualizer = null;

		if (0 <= index && index < visualizerClasses.length) {

			try {
				visualizer = visualizerClasses[index].getDeclaredConstructor(Context.class).newInstance(context);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

		}
		return visualizer;
	}

	/**
	 * Creates one instance per listed class, in list order. A class that fails leaves its slot
	 * null, so callers must handle null entries.
	 */
	public static Visualizer[] createAll(Context context) {
		Visualizer[] visualizers = new Visualizer[visualizerClasses.length];
		for (int i = 0; i < visualizers.length; i++) {
			try {
				visualizers[i] = visualizerClasses[i].getDeclaredConstructor(Context.class).newInstance(context);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		return visualizers;
	}
}
