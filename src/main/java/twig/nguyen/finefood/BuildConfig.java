package twig.nguyen.finefood;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
