package com.hp.nis.doloader;

/**
 * Stand-in for the configuration-manager server's TracerIF: the tracer that the server hands to a
 * driver. Lower severities are more important.
 */
public interface TracerIF
{
	void trace(int severity, String content);

	void stackTrace(int severity, String msg, Throwable t);
}
