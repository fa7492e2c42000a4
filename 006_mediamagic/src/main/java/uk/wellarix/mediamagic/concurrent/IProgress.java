/*
 * Reports work progress, status text and output lines to an observer, and lets the worker poll for
 * cancellation. IProgressBase turns step counting into updateProgress calls. Null ignores every
 * call and never reports cancellation, for callers that need no feedback.
 */
package uk.wellarix.mediamagic.concurrent;

public interface IProgress {
  public void updateProgress(long workDone, long max);
  public void updateMessage(String message);
  public boolean isCancelled();
  public void printf(String s, Object ...args);
  
  public void setSteps(long max);
  public void step();
  public void done();
  
  public static abstract class IProgressBase implements IProgress {
    private long steps = 1L;
    private long count = 0L;
    @Override
    public void setSteps(long max) {
      steps = Math.max(1L, max);
      count = 0L;
      updateProgress(count, steps);
    }
    @Override
    public void step() {
      count++;
      updateProgress(count, steps);
    }

    @Override
    public void done() {
      count = steps;
      updateProgress(count, steps);
    }
  }
  
  public static class Null implements IProgress {

    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public void updateMessage(String message) {
    }

    @Override
    public void updateProgress(long workDone, long max) {
    }

    @Override
    public void printf(String s, Object... args) {
    }

    @Override
    public void setSteps(long max) {
    }

    @Override
    public void step() {
    }

    @Override
    public void done() {
    }
  }
}
