package base;

/** The Application that PrevalAltare extends. */
public class BaseApplication extends android.app.Application {
}
