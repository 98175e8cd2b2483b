package cmg.services;

/**
 * Service state codes used by the methods below. Only the code values are shared; the interface
 * does not enforce which transitions are allowed.
 */
public interface ControlInterface
{
    /**
     * STOPPED is 0, so an int state field that was never assigned reads as stopped.
     */
    public static final int STOPPED    = 0;
    public static final int RUNNING    = 1;
    public static final int PAUSED     = 2;
    public static final int ABORTED    = 3;
    /**
     * The transitional states come after ABORTED rather than beside the state they lead to, so
     * code must compare states for equality, not by numeric order.
     */
    public static final int STARTING   = 4;
    public static final int PAUSING    = 5;
    public static final int RESUMING   = 6;
    public static final int STOPPING   = 7;
    public static final int SUSPENDING = 8;
    public static final int SUSPENDED  = 9;
    public static final int FLUSHING   = 10;
    public static final int FLUSHED   = 11;
    
// *********************************************************************************************************/
//  s t a r t
	
	/**
	 * This is called just loading the service class into memory.
	 */
	public abstract void initialise() throws Exception;

    /**
     * This is called to start the service.
     */
    public abstract void start();


// *********************************************************************************************************/
//  s t o p

    /**
     * This is called to stop the service.
     */
    public abstract void stop();


// *********************************************************************************************************/
//  s u s p e n d 

    /**
     * This is called to suspend the service.
     * This is similar to stop and should only suspend
     * processing of data. The service may destroy
     * some resources while in suspend mode.
     */
    public abstract void suspend();


// *********************************************************************************************************/
//  p a u s e

    /**
     * This is called to pause the service.
     */
    public abstract void pause();


// *********************************************************************************************************/
//  r e s u m e

    /**
     * This is called when resuming the service.
     */
    public abstract void resume();
    

// *********************************************************************************************************/
//  f l u s h
    
    /**
     * This is called to stop processing of data and
     * destroy/save the current state of the processed data.
     */
    public abstract void flush();

    
// *********************************************************************************************************/
//  a b o r t

    /**
	 * This is called to abort everything.
	 */
	public abstract void abort();


// *********************************************************************************************************/
//  s t a t e

	/**
	 * Tells whether the service may change from its current state to the given one.
	 */
	public abstract boolean checkStateChange(int newState);

}
