/*
 * Copies an input stream to an output stream in 8 KB chunks as the work step of a FileCopyTask,
 * adding each chunk to the task's copiedBytes and notifying its progress listener.
 */
package app.storage;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopyWorker extends FileCopyTask.FileCopyWorker
{
  public final FileCopyTask task;
  public final InputStream input;
  public final OutputStream output;
  
  public StreamCopyWorker(FileCopyTask task, Closeable handler, boolean ignoreCloseErrors, InputStream input, OutputStream output)
  {
    super(handler, ignoreCloseErrors);
    this.task = task;
    this.input = input;
    this.output = output;
  }
  
  
  @Override
  public Object execute()
    throws IOException
  {
    byte[] buf = new byte[8192];
    for (;;) {
      int count = this.input.read(buf);
      if (count < 0)
        break;
      this.output.write(buf, 0, count);
      // Each chunk is flushed before progress is reported, so the count covers bytes already
      // passed to the output.
      this.output.flush();
      
      this.task.copiedBytes += count;
      this.task.progressListener.onProgressUpdate();
    }
    return this.task;
  }
}
