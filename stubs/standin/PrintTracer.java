package standin;

import com.hp.nis.doloader.TracerIF;

/**
 * A tracer that prints every trace, standing in for the configuration-manager server's tracer
 */
public class PrintTracer implements TracerIF
{
	@Override
	public void trace(int severity, String content)
	{
		System.out.println("[" + severity + "] " + content);
	}

	@Override
	public void stackTrace(int severity, String msg, Throwable t)
	{
		System.out.println("[" + severity + "] " + msg);
		if (t != null) {
			t.printStackTrace(System.out);
		}
	}
}
