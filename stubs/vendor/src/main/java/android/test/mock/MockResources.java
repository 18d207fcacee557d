package android.test.mock;

import android.content.res.Resources;

/**
 * Stand-in for android.test.mock.MockResources (the registry's android-test jar holds it only as
 * compile stubs that throw when constructed): a Resources with no assets behind it, for
 * subclasses to override what they answer.
 */
public class MockResources extends Resources
{
	public MockResources() {
		super((ClassLoader) null);
	}
}
