package zenvatia.runtime;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Decorator that retries calls failing on the connection: a call that
 * throws a <code>ConnectionException</code> is tried again, at most
 * <code>retryCount</code> more times. Other exceptions pass straight through.
 */
class RetryRuntimeAPI extends RuntimeAPIDecorator implements InvocationHandler
{
  RetryRuntimeAPI(RuntimeAPI delegate, int retryCount)
  {
    super(delegate);
    myRetryCount = retryCount;
    myRetryingDelegate = (RuntimeAPI) Proxy.newProxyInstance(
      RuntimeAPI.class.getClassLoader(), new Class[] { RuntimeAPI.class }, this);
  }

  /** every forwarded call goes through invoke() */
  RuntimeAPI getDelegate()
  {
    return myRetryingDelegate;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    for (int tries = 0; ; tries++) {
      try {
        return method.invoke(super.getDelegate(), args);
      }
      catch (InvocationTargetException ite) {
        Throwable t = ite.getTargetException();
        if (!(t instanceof ConnectionException) || tries >= myRetryCount) {
          throw t;
        }
      }
    }
  }

  // private members

  private final int myRetryCount;
  private final RuntimeAPI myRetryingDelegate;
}
// EOF
