package com.briridor.virtuososdk.client;

/**
 * An analytics event recorded by the SDK, as the client sees it.
 */
public interface IEvent {

	long timestamp();

	String name();

	String assetId();

	String stringData();

	String bearer();

	String provider();

	long numericData();

	boolean custom();

	boolean hasNumericData();
}
