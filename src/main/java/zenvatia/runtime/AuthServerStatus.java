/*
 * Holds a snapshot of one server's status (descriptor, start and last-call times, request count,
 * average delay and queue length), stamped with the construction time so that toString reports
 * ages relative to that moment.
 */
package zenvatia.runtime;

/**
 * Contains various information on the status of one AuthServerProxy
 * which is connected to one Server.
 */

public class AuthServerStatus
{
  long now;
  long up;
  long last;
  long reqs;
  float delay;
  int qLen;
  ServerDescriptor descriptor;

  public AuthServerStatus(ServerDescriptor serverDescriptor,
                          long upTime,
                          long lastTime,
                          long requests,
                          float averageDelay,
                          int queueLen) {
    descriptor = serverDescriptor;
    up = upTime;
    last = lastTime;
    reqs = requests;
    delay = averageDelay;
    qLen = queueLen;
    // The clock is read here so that uptime and idle in toString describe when the snapshot was
    // taken, not when it is printed.
    now = System.currentTimeMillis();
  }

  protected AuthServerStatus(ServerDescriptor sd) {
    // Every figure is -1, and the negative up time makes toString report the server as down.
    this(sd, -1, -1, -1, -1f, -1);
  }

  public ServerDescriptor getServerDescriptor() {
    return descriptor;
  }

  public long getRequestCount() {
    return reqs;
  }

  public float getDelay() {
    return delay;
  }

  public int getCurrentQueueLength() {
    return qLen;
  }

  public long getUpTime() {
    return up;
  }

  public long getLastCallTime() {
    return last;
  }

  public String toString() {
    if (up < 0) {
      return descriptor.toString() + " down";
    }
    // Times are in milliseconds. For example, now 125000 and up 5000 give an uptime of 120
    // seconds, with integer division dropping any remainder.
    long uptime = (now - up) / 1000;
    long idle = (now - last) / 1000;
    return descriptor.toString()
      + " up " + uptime
      + "s idle=" + idle + "s"
      + " reqs=" + reqs
      + " q=" + qLen
      + " delay=" + delay;
  }
}
