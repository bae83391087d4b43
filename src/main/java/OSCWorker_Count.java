/**
 * Synchronized integer counter starting at zero; both post methods return the value before
 * changing it.
 */
public class OSCWorker_Count 
{
  private int count;

  public OSCWorker_Count()
  {
    this.count = 0;
  }

  public synchronized int getCount()
  {
    return(this.count);
  }

  public synchronized int postIncrement()
  {
    return(this.count++);
  }

  public synchronized int postDecrement()
  {
    return(this.count--);
  }
}
