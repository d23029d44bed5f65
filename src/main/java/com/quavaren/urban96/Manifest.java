/*
 * Holds an empty nested permission class, declaring no permission constants.
 */
package com.quavaren.urban96;

public final class Manifest
{
	public static final class permission
	{
	}
}
