public interface PipeLogger
{
  public void pipelog(String string, boolean raw_string);
 
  // implemented for selective level logging
  public void pipelog(String string, int lvl);
}
