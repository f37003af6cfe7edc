// Stand-in for React Native's JavaScript runtime and bridge, which load only on a device: builds
// the React context from MainApplication's packages, runs calls read from a file as JavaScript
// would, prints promise results and view events, and drives MainActivity's lifecycle.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.DynamicFromObject;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.internal.AndroidChoreographerProvider;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.soloader.SoLoader;
import com.renmetro.Dashboard.MainActivity;
import com.renmetro.Dashboard.MainApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Run as {@code mvn -q test -Dtest=Host -Dcalls=FILE}: one call a line, as JavaScript makes them. */
@RunWith(RobolectricTestRunner.class)
public class Host {
  private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)");
  private static boolean yogaLoaded;

  /** Every line printed, for tests. */
  public final List<String> out = new ArrayList<>();
  public ActivityController<MainActivity> activity;
  public ReactApplicationContext context;
  public UIManagerModule uiManager;
  private NativeModuleRegistry modules;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<Integer> children = new ArrayList<>();
  private int rootTag;
  private int batch;

  @Test
  public void run() throws Exception {
    start();
    for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
      call(line);
    }
  }

  public void print(String line) {
    System.out.println(line);
    out.add(line);
  }

  /** Launches MainActivity and builds the React context the way the bridge would. */
  public void start() throws Exception {
    SoLoader.setInTestMode();
    if (!yogaLoaded) {
      // SoLoader's test mode loads nothing, so the layout engine built for this machine is loaded here.
      System.load(new File("target/native/libyoga.so").getAbsolutePath());
      yogaLoaded = true;
    }
    // Frames come as the clock advances, so a frame callback that posts the next one never spins.
    ShadowChoreographer.setPaused(true);
    // A native class loaded by an earlier test in this sandbox marked the bridge loaded; it is not.
    org.robolectric.util.ReflectionHelpers.setStaticField(com.facebook.react.bridge.ReactBridge.class, "sDidInit", false);
    // Each test gets a new Choreographer, so the one an earlier test in this sandbox kept is dropped.
    org.robolectric.util.ReflectionHelpers.setStaticField(ReactChoreographer.class, "sInstance", null);
    ReactChoreographer.initialize(AndroidChoreographerProvider.getInstance());
    FakeCodecs.register();
    MediaServer.start();
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity mainActivity = activity.get();
    print("started " + mainActivity.getClass().getSimpleName() + " theme "
        + mainActivity.getResources().getResourceEntryName(mainActivity.getThemeResId())
        + " content " + mainActivity.getResources().getResourceEntryName(
            ((ViewGroup) mainActivity.findViewById(android.R.id.content)).getChildAt(0).getSourceLayoutResId()));

    MainApplication app = (MainApplication) mainActivity.getApplication();
    ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
    context = new ReactApplicationContext(app);
    NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(context, manager);
    for (ReactPackage reactPackage : manager.getPackages()) {
      builder.processPackage(reactPackage);
    }
    modules = builder.build();
    uiManager = new UIManagerModule(context, manager.getOrCreateViewManagers(context), 0);
    context.initializeWithInstance(stub(CatalystInstance.class, this::catalyst));
    uiManager.initialize();
    Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
    current.setAccessible(true);
    current.set(manager, context);
    context.onHostResume(mainActivity);

    ReactRootView root = new ReactRootView(mainActivity);
    mainActivity.addContentView(root, new ViewGroup.LayoutParams(-1, -1));
    rootTag = uiManager.addRootView(root);
    View content = mainActivity.findViewById(android.R.id.content);
    uiManager.updateRootLayoutSpecs(rootTag, View.MeasureSpec.makeMeasureSpec(content.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(content.getHeight(), View.MeasureSpec.EXACTLY), 0, 0);
    settle(50);
  }

  /** Runs one line; a line that cannot run prints why. */
  public void call(String line) {
    line = line.trim();
    if (line.isEmpty() || line.startsWith("#")) {
      return;
    }
    Matcher call = CALL.matcher(line);
    try {
      if (!call.matches()) {
        throw new IllegalArgumentException("not a call");
      }
      JSONArray args = new JSONArray("[" + call.group(3) + "]");
      String module = call.group(1), method = call.group(2);
      if (module.equals("Host")) {
        boolean own = hasMethod(method);
        invoke(own ? this : null, own ? Host.class : WifiDevice.class, method, args);
      } else if (module.equals("UIManager")) {
        invoke(new UIManagerCalls(), UIManagerCalls.class, method, args);
      } else {
        NativeModule nativeModule = modules.getModule(module);
        invoke(nativeModule, nativeModule.getClass(), method, args);
      }
      settle(50);
    } catch (Throwable e) {
      Throwable cause = e.getCause() != null ? e.getCause() : e;
      print("error " + line + ": " + cause);
    }
  }

  private static boolean hasMethod(String name) {
    return Arrays.stream(Host.class.getDeclaredMethods()).anyMatch(method -> method.getName().equals(name));
  }

  private void invoke(Object target, Class<?> cls, String name, JSONArray args) throws Exception {
    for (Class<?> type = cls; type != null; type = type.getSuperclass()) for (Method method : type.getDeclaredMethods()) {
      if (method.getName().equals(name)
          && (target instanceof NativeModule ? method.isAnnotationPresent(ReactMethod.class)
              : java.lang.reflect.Modifier.isPublic(method.getModifiers()))) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
          values[i] = types[i] == Promise.class ? promise()
              : convert(types[i], i < args.length() ? args.get(i) : JSONObject.NULL);
        }
        method.setAccessible(true);
        method.invoke(target, values);
        return;
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Object convert(Class<?> type, Object json) throws Exception {
    if (json == JSONObject.NULL) {
      return null;
    } else if (type == int.class || type == Integer.class) {
      return ((Number) json).intValue();
    } else if (type == double.class || type == Double.class) {
      return ((Number) json).doubleValue();
    } else if (type == float.class || type == Float.class) {
      return ((Number) json).floatValue();
    } else if (type == long.class) {
      return ((Number) json).longValue();
    } else if (type == Dynamic.class) {
      return new DynamicFromObject(react(json));
    }
    return react(json);
  }

  /** JSON as JavaScript hands it over: maps, arrays, and numbers as doubles. */
  private static Object react(Object json) throws Exception {
    if (json instanceof JSONObject) {
      List<Object> keysAndValues = new ArrayList<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        keysAndValues.add(key);
        keysAndValues.add(react(((JSONObject) json).get(key)));
      }
      return JavaOnlyMap.of(keysAndValues.toArray());
    } else if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(react(((JSONArray) json).get(i)));
      }
      return JavaOnlyArray.from(list);
    } else if (json instanceof Number) {
      return ((Number) json).doubleValue();
    }
    return json == JSONObject.NULL ? null : json;
  }

  /** A value as JavaScript would see it, as JSON text. */
  static String json(Object value) {
    if (value instanceof ReadableMap) {
      value = ((ReadableMap) value).toHashMap();
    } else if (value instanceof ReadableArray) {
      value = ((ReadableArray) value).toArrayList();
    }
    String text = new JSONArray(Arrays.asList(value)).toString();
    return text.substring(1, text.length() - 1);
  }

  private Promise promise() {
    boolean[] settled = {false};
    return stub(Promise.class, (method, args) -> {
      if (!settled[0]) {
        settled[0] = true;
        if (method.getName().equals("resolve")) {
          print("resolved " + json(args[0]));
        } else {
          List<Object> parts = new ArrayList<>(Arrays.asList(args));
          parts.removeIf(part -> !(part instanceof String));
          print("rejected " + String.join(" ", parts.toArray(new String[0])));
        }
      }
      return null;
    });
  }

  private Object catalyst(Method method, Object[] args) {
    switch (method.getName()) {
      case "getReactQueueConfiguration":
        // In this stub, every queue in the configuration is this single one: runs and calls are
        // all posted to the main looper, and isOnThread is true only there. React Native, by
        // contrast, gives the JavaScript and native-module queues their own threads.
        MessageQueueThread thread = stub(MessageQueueThread.class, (queueMethod, queueArgs) -> {
          switch (queueMethod.getName()) {
            case "runOnQueue":
              return main.post((Runnable) queueArgs[0]);
            case "callOnQueue":
              FutureTask<?> task = new FutureTask<>((java.util.concurrent.Callable<?>) queueArgs[0]);
              main.post(task);
              return task;
            case "isOnThread":
              return Looper.myLooper() == Looper.getMainLooper();
            default:
              return null;
          }
        });
        return stub(ReactQueueConfiguration.class, (queueMethod, queueArgs) -> thread);
      case "getJSModule":
        Class<?> jsModule = (Class<?>) args[0];
        // Calls to JavaScript modules, including receiveEvent, are only printed here and return
        // null. No JavaScript runs, whereas React Native hands them to the loaded bundle.
        return stub(jsModule, (jsMethod, jsArgs) -> {
          if (jsMethod.getName().equals("receiveEvent")) {
            print("event " + jsArgs[0] + " " + jsArgs[1] + " " + json(jsArgs[2]));
          } else {
            StringBuilder line = new StringBuilder("js " + jsModule.getSimpleName() + "." + jsMethod.getName());
            for (Object arg : jsArgs) {
              line.append(' ').append(json(arg));
            }
            print(line.toString());
          }
          return null;
        });
      case "getNativeModule":
      case "hasNativeModule":
        Object module = args[0] == UIManagerModule.class || "UIManager".equals(args[0]) ? uiManager
            : args[0] instanceof String ? modules.getModule((String) args[0])
            : modules.hasModule((Class) args[0]) ? modules.getModule((Class) args[0]) : null;
        return method.getName().equals("hasNativeModule") ? module != null : module;
      default:
        // Every other CatalystInstance method does nothing in this stub and gives false or null.
        // React Native's instance, by contrast, loads and runs the JavaScript bundle.
        return method.getReturnType() == boolean.class ? false : null;
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T stub(Class<T> type, Answer handler) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> method.getDeclaringClass() == Object.class
            ? (method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName())
            : handler.handle(method, args == null ? new Object[0] : args));
  }

  private interface Answer {
    Object handle(Method method, Object[] args) throws Throwable;
  }

  /** Runs queued view updates and lets the main looper and the app's threads go on for ms of real time. */
  public void settle(long ms) {
    // View updates are flushed only here, once per call line and at start. In React Native the
    // UIManager dispatches them whenever the bridge completes a batch of JavaScript calls.
    uiManager.getUIImplementation().dispatchViewUpdates(batch++);
    WifiDevice.step(this);
    for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public void wait(int ms) {
    settle(ms);
  }

  public void pause() {
    activity.pause();
  }

  public void resume() {
    activity.resume();
  }

  public void destroy() {
    activity.pause().stop().destroy();
    print("destroyed");
  }

  /** A configuration change: portrait turns landscape and back. */
  public void rotate() {
    boolean portrait = activity.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
    activity.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
    print("rotated " + (portrait ? "landscape" : "portrait"));
  }

  /** A two-finger gesture on the view with that tag, spreading the fingers by factor. */
  public void pinch(int tag, double factor) {
    View view = uiManager.resolveView(tag);
    for (int i = 0; view instanceof ViewGroup && !(view instanceof GLSurfaceView); ) {
      view = ((ViewGroup) view).getChildAt(i);
    }
    long start = SystemClock.uptimeMillis();
    // ScaleGestureDetector ignores fingers closer than the minimum scaling span.
    float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f,
        span = ViewConfiguration.get(view.getContext()).getScaledMinimumScalingSpan() / (float) Math.min(factor, 1) + 10;
    touch(view, start, 0, MotionEvent.ACTION_DOWN, cx, cy, span, 1);
    touch(view, start, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, span, 2);
    for (int step = 1; step <= 5; step++) {
      touch(view, start, step * 20, MotionEvent.ACTION_MOVE, cx, cy, (float) (span * Math.pow(factor, step / 5.0)), 2);
    }
    float end = (float) (span * factor);
    touch(view, start, 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, end, 2);
    touch(view, start, 130, MotionEvent.ACTION_UP, cx, cy, end, 1);
  }

  private static void touch(View view, long start, long at, int action, float cx, float cy, float span, int fingers) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
    for (int i = 0; i < fingers; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = cx + (i == 0 ? -span : span) / 2;
      coords[i].y = cy;
    }
    view.dispatchTouchEvent(MotionEvent.obtain(start, start + at, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  /** UIManager's calls as JavaScript makes them, through the real UIManagerModule. */
  public class UIManagerCalls {
    public void createView(int tag, String className, ReadableMap props) {
      // Unlike a createView from JavaScript, which leaves placement to a later children call, this
      // one also attaches each new view at once as the root's last child.
      uiManager.createView(tag, className, rootTag, flat(props));
      uiManager.manageChildren(rootTag, null, null, JavaOnlyArray.of(tag), JavaOnlyArray.of(children.size()), null);
      children.add(tag);
    }

    public void updateView(int tag, String className, ReadableMap props) {
      uiManager.updateView(tag, className, flat(props));
    }

    /** JavaScript sends the entries of style among the other props. */
    private ReadableMap flat(ReadableMap props) {
      JavaOnlyMap flat = new JavaOnlyMap();
      flat.merge(props);
      if (props.hasKey("style")) {
        flat.merge(props.getMap("style"));
      }
      return flat;
    }

    public void dispatchViewManagerCommand(int tag, Dynamic command, ReadableArray args) {
      uiManager.dispatchViewManagerCommand(tag, command, args);
    }

    public void dropView(int tag) {
      // React Native's UIManager has no dropView. Here it removes the view from the root at the
      // position that createView recorded for it.
      uiManager.manageChildren(rootTag, null, null, null, null, JavaOnlyArray.of(children.indexOf(tag)));
      children.remove((Integer) tag);
    }
  }
}
