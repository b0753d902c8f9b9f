/*
 * Runs a polling thread that calls the owner's auto hook when skipAuto has not been called within
 * the last pause, and stops at its next wake after abort.
 */
package city;

class Auto extends Thread
{
	private static final int	I_PAUSE	= 30000;	// msec
	private Main				m_main	= null;
	private long				m_lTime	= 0;
	private volatile boolean	m_bStop	= false;

	public Auto( Main main )
	{
		m_main = main;
		// The idle clock starts before the thread runs.
		skipAuto();
		start();
	}

	void abort( )
	{
		m_bStop = true;
	}

	void skipAuto( )
	{
		m_lTime = System.currentTimeMillis();
	}

	public void run( )
	{
		try
		{
			for( ;; )
			{
				if( m_bStop )
				{
					break;
				}
				if( ( (int)( System.currentTimeMillis() - m_lTime ) ) > Auto.I_PAUSE)
				{
					m_main.auto( this );
				}
				Thread.sleep( Auto.I_PAUSE );
			}
		}
		catch(Throwable e)
		{
		}
	}
}
