/**
 * Boolean flag, initially false, read and written under the object's own monitor.
 */
class OSCWorker_Lock 
{
  boolean state;

  OSCWorker_Lock()
  {
    this.state = false;
  }

  public synchronized boolean getValue()
  {
    return(this.state);
  }

  public synchronized void setValue(boolean state)
  {
    this.state = state;
  }
}
