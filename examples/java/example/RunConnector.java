/*
 * Runs one connector operation, or the data queue source, outside the Mule runtime. main sorts
 * each name=value argument into operation or source arguments versus connection settings, by the
 * parameter names of the chosen target. provider then builds and initialises the connection
 * provider from the settings. invoke calls the operation reflectively, and startSource wires the
 * source with proxy stubs for the runtime services. value and withDefaults turn argument text into
 * typed values and fill unset optional parameters with their declared defaults; the tests also
 * call provider, startSource and JSON directly.
 */
package example;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velmemex.mule.as400.internal.connection.AS400Connection;
import com.velmemex.mule.as400.internal.connection.provider.AS400ConnectionProvider;
import com.velmemex.mule.as400.internal.operation.AS400ConnectorOperations;
import com.velmemex.mule.as400.internal.source.AS400ConnectorSource;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BiConsumer;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tls.TlsContextFactory;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;

/**
 * The example: it does the Mule runtime's part for the connector, and no more. It builds the
 * {@code as400:config} connection provider from named settings, initialises and connects it,
 * then invokes an operation with named arguments, or starts the {@code readDataQueue} source
 * with the services the runtime injects, and prints what comes back.
 *
 * <pre>RunConnector &lt;operation | readDataQueue&gt; [name=value ...]</pre>
 *
 * A name=value argument is the operation's (or the source's) when it has a parameter of that
 * name, else a connection setting; connection settings may also be system properties. Unset
 * parameters take their declared default. {@code trustStorePath}, {@code trustStorePassword},
 * {@code keyStorePath}, {@code keyStorePassword} and {@code keyPassword} build a tls:context;
 * {@code maxConcurrency} is the flow's, {@code runSeconds} how long the source runs.
 */
public final class RunConnector {

  /**
   * Field visibility ANY lets Jackson read and write private fields without getters or setters,
   * both when printing results and when parsing structured arguments in value.
   */
  public static final ObjectMapper JSON = new ObjectMapper()
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

  private RunConnector() {}

  public static void main(String[] args) throws Exception {
    // With no arguments there is no operation to run, so it prints the usage line and exits with
    // status 2.
    if (args.length == 0) {
      System.err.println("usage: RunConnector <operation | readDataQueue> [name=value ...]");
      System.exit(2);
    }
    // Holds the names that belong to the target: the source's @Parameter fields for readDataQueue,
    // else the operation's parameters. An unknown operation name throws from operation() here,
    // before any connection is made.
    Set<String> own = new HashSet<>();
    if (args[0].equals("readDataQueue")) {
      parameterFields(AS400ConnectorSource.class).forEach(field -> own.add(field.getName()));
    } else {
      for (Parameter parameter : operation(args[0]).getParameters()) {
        own.add(parameter.getName());
      }
    }
    Map<String, String> settings = new HashMap<>();
    Map<String, String> arguments = new HashMap<>();
    for (int i = 1; i < args.length; i++) {
      // Only the first '=' splits the argument, so "cmd=A=B" gives name cmd and value "A=B".
      String name = args[i].substring(0, args[i].indexOf('='));
      (own.contains(name) ? arguments : settings).put(name, args[i].substring(name.length() + 1));
    }
    try {
      AS400ConnectionProvider provider = provider(settings);
      if (args[0].equals("readDataQueue")) {
        // When maxConcurrency is not set, it falls back to Integer.MAX_VALUE, which the Flow stub
        // then reports as its max concurrency.
        int maxConcurrency = Integer.parseInt(setting(settings, "maxConcurrency", String.valueOf(Integer.MAX_VALUE)));
        AS400ConnectorSource source = startSource(provider, arguments, maxConcurrency,
                                                  (output, attributes) -> print("message", output, attributes));
        // The main thread only sleeps while the source's own threads deliver messages. runSeconds
        // defaults to 10, which gives a 10000 ms sleep.
        Thread.sleep(1000L * Integer.parseInt(setting(settings, "runSeconds", "10")));
        source.onStop();
        return;
      }
      // The validation result is only printed; the operation runs whether or not the connection is
      // reported valid.
      AS400Connection connection = provider.connect();
      ConnectionValidationResult validation = provider.validate(connection);
      System.out.println("validate: " + (validation.isValid() ? "ok" : validation.getMessage()));
      Object result = invoke(args[0], connection, arguments);
      provider.disconnect(connection);
      // Any other return value, including null from a void operation, prints "completed".
      if (result instanceof Result) {
        print("result", ((Result<?, ?>) result).getOutput(), ((Result<?, ?>) result).getAttributes().orElse(null));
      } else {
        System.out.println("result: completed");
      }
    } catch (ModuleException e) {
      System.out.println("error: " + e.getType() + ": " + e.getMessage());
      System.exit(1);
    } catch (ConnectionException e) {
      // Follows getCause to the innermost exception, so the printed line shows the low-level
      // reason, such as a security exception for a wrong password, next to the connector's
      // message.
      Throwable cause = e;
      while (cause.getCause() != null) {
        cause = cause.getCause();
      }
      System.out.println("error: CONNECTIVITY: " + e.getMessage() + " (" + cause + ")");
      System.exit(1);
    }
  }

  private static String setting(Map<String, String> settings, String name, String fallback) {
    // A setting given as an argument wins over a system property of the same name, which in turn
    // wins over the fallback.
    return settings.getOrDefault(name, System.getProperty(name, fallback));
  }

  private static void print(String label, Object output, Object attributes) {
    try {
      System.out.println(label + ": " + JSON.writeValueAsString(output));
      System.out.println("attributes: " + JSON.writeValueAsString(attributes));
    } catch (Exception e) {
      // Wraps Jackson's checked exception so that print can be called from the BiConsumer lambda
      // in main.
      throw new IllegalStateException(e);
    }
  }

  /** The as400:config provider, each @Parameter field set from the settings, then initialised. */
  public static AS400ConnectionProvider provider(Map<String, String> settings) throws Exception {
    AS400ConnectionProvider provider = new AS400ConnectionProvider();
    for (Field field : parameterFields(AS400ConnectionProvider.class)) {
      // Every @Parameter field except the TLS one goes through value(), so a required setting left
      // unset fails here with IllegalArgumentException.
      if (field.getType() != TlsContextFactory.class) {
        field.set(provider, value(setting(settings, field.getName(), null), field, field.getGenericType(), field.getName()));
      } else if (setting(settings, "trustStorePath", null) != null || setting(settings, "keyStorePath", null) != null) {
        field.set(provider, TlsContextFactory.builder().trustStorePath(setting(settings, "trustStorePath", null))
            .trustStorePassword(setting(settings, "trustStorePassword", null))
            .keyStorePath(setting(settings, "keyStorePath", null)).keyStorePassword(setting(settings, "keyStorePassword", null))
            .keyPassword(setting(settings, "keyPassword", null)).build());
      }
    }
    // initialise runs only after every field is set. The tests show it refusing a TLS context on
    // an insecure connection with an InitialisationException.
    provider.initialise();
    return provider;
  }

  /** Invokes the operation with each parameter by name, the connection for the @Connection one. */
  public static Object invoke(String name, AS400Connection connection, Map<String, String> arguments) throws Exception {
    Method operation = operation(name);
    Parameter[] parameters = operation.getParameters();
    Object[] values = new Object[parameters.length];
    for (int i = 0; i < parameters.length; i++) {
      // The @Connection parameter gets the open connection, and each other parameter is looked up
      // by its name in arguments.
      values[i] = parameters[i].isAnnotationPresent(Connection.class) ? connection
                  : value(arguments.get(parameters[i].getName()), parameters[i], parameters[i].getParameterizedType(),
                          parameters[i].getName());
    }
    try {
      // Each call uses a new operations instance.
      return operation.invoke(new AS400ConnectorOperations(), values);
    } catch (InvocationTargetException e) {
      // Unwraps the reflective wrapper so that callers, and the catch blocks in main, see the
      // operation's own exception, such as a ModuleException.
      throw (Exception) e.getCause();
    }
  }

  private static Method operation(String name) {
    // getMethods also lists inherited public methods in no fixed order, so an overloaded name
    // resolves to whichever match comes first.
    for (Method method : AS400ConnectorOperations.class.getMethods()) {
      if (method.getName().equals(name)) {
        return method;
      }
    }
    throw new IllegalArgumentException("No operation " + name);
  }

  /**
   * Starts the source as the runtime does: its parameters, the connection provider, the
   * scheduler service and config, a component locator that finds the flow (with its max
   * concurrency) and the component location. Each message goes to the flow,
   * then its connection is released and onTerminate() runs.
   */
  public static AS400ConnectorSource startSource(AS400ConnectionProvider provider, Map<String, String> arguments,
                                                 int maxConcurrency, BiConsumer<Object, Object> flow) throws Exception {
    AS400ConnectorSource source = new AS400ConnectorSource();
    for (Field field : parameterFields(AS400ConnectorSource.class)) {
      // Source parameters come only from arguments, never from settings or system properties;
      // argument keys that name no field are ignored.
      field.set(source, value(arguments.get(field.getName()), field, field.getGenericType(), field.getName()));
    }
    // Answers getMaxConcurrency with the given limit and every other Flow method with null.
    Flow flowComponent = stub(Flow.class, (method, args) -> method.getName().equals("getMaxConcurrency") ? maxConcurrency : null);
    // Each injected name must match a field declared on the source class itself, or
    // getDeclaredField throws NoSuchFieldException.
    inject(source, "connectionProvider", provider);
    inject(source, "schedulerConfig", SchedulerConfig.config());
    // Every SchedulerService call builds a fresh scheduler from the SchedulerConfig passed as its
    // first argument.
    inject(source, "schedulerService", stub(SchedulerService.class, (method, args) -> scheduler((SchedulerConfig) args[0])));
    // Any lookup returns the same flow, which is how the source learns the max concurrency.
    inject(source, "componentLocator", stub(ConfigurationComponentLocator.class,
                                            (method, args) -> java.util.Optional.of(flowComponent)));
    inject(source, "location", stub(ComponentLocation.class, (method, args) -> "readDataQueueFlow"));
    source.onStart(stub(SourceCallback.class, (method, args) -> {
      if (method.getName().equals("createContext")) {
        // A one-slot array lets the context lambda keep the bound connection between
        // bindConnection and a later getConnection; each createContext call gets its own slot.
        Object[] bound = new Object[1];
        return stub(SourceCallbackContext.class, (contextMethod, contextArgs) -> {
          if (contextMethod.getName().equals("bindConnection")) {
            bound[0] = contextArgs[0];
          } else if (contextMethod.getName().equals("getConnection")) {
            return bound[0];
          } else if (contextMethod.getName().equals("getTransactionHandle")) {
            // The transaction handle answers false to every method.
            return stub(org.mule.runtime.extension.api.tx.TransactionHandle.class, (handleMethod, handleArgs) -> false);
          }
          return null;
        });
      }
      // Any callback method other than createContext is taken as a delivery of a Result and its
      // context in args[0] and args[1].
      Result<?, ?> result = (Result<?, ?>) args[0];
      flow.accept(result.getOutput(), result.getAttributes().orElse(null));
      SourceCallbackContext context = (SourceCallbackContext) args[1];
      // The connection is released through the provider before onTerminate runs, once for each
      // message.
      provider.disconnect(context.getConnection());
      source.onTerminate();
      return null;
    }));
    return source;
  }

  /** A scheduler of config's max concurrent tasks threads, with the Scheduler's own stop(). */
  private static Scheduler scheduler(SchedulerConfig config) {
    // The pool's core size is the config's max concurrent tasks.
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(config.getMaxConcurrentTasks());
    return stub(Scheduler.class, (method, args) -> {
      if (method.getName().equals("stop")) {
        // shutdownNow also interrupts tasks that are already running, so consumers blocked in a
        // wait are woken.
        executor.shutdownNow();
        return null;
      }
      // Every other Scheduler method is forwarded to the executor method with the same name and
      // parameter types, such as submit(Runnable). Exceptions it throws are unwrapped by stub.
      return ScheduledThreadPoolExecutor.class.getMethod(method.getName(), method.getParameterTypes()).invoke(executor, args);
    });
  }

  /**
   * Like InvocationHandler without the proxy argument, and allowed to throw any Exception.
   */
  interface Handler {
    Object handle(Method method, Object[] args) throws Exception;
  }

  @SuppressWarnings("unchecked")
  private static <T> T stub(Class<T> type, Handler handler) {
    return (T) Proxy.newProxyInstance(RunConnector.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      // A proxy sends only equals, hashCode and toString from Object to its handler, so these get
      // identity semantics and the interface's simple name without reaching the Handler.
      if (method.getDeclaringClass() == Object.class) {
        return method.getName().equals("equals") ? proxy == args[0]
               : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
      }
      try {
        return handler.handle(method, args);
      } catch (InvocationTargetException e) {
        // Rethrows the target's own exception when a handler forwards a call reflectively, as
        // scheduler does.
        throw e.getCause();
      }
    });
  }

  private static void inject(Object target, String field, Object value) throws Exception {
    Field declared = target.getClass().getDeclaredField(field);
    // Needed because the injected fields may be private.
    declared.setAccessible(true);
    declared.set(target, value);
  }

  private static List<Field> parameterFields(Class<?> type) {
    List<Field> fields = new ArrayList<>();
    // getDeclaredFields skips inherited fields, so only @Parameter fields declared on the class
    // itself are returned.
    for (Field field : type.getDeclaredFields()) {
      if (field.isAnnotationPresent(org.mule.runtime.extension.api.annotation.param.Parameter.class)) {
        field.setAccessible(true);
        fields.add(field);
      }
    }
    return fields;
  }

  /**
   * The value given, else the declared default (an empty list where @NullSafe); JSON for
   * structured values such as parameter lists.
   */
  private static Object value(String given, AnnotatedElement declared, Type type, String name) throws Exception {
    Optional optional = declared.getAnnotation(Optional.class);
    // Precedence is the given text first, then the @Optional default unless it is the
    // Optional.NULL marker, then null.
    String text = given != null ? given : optional != null && !optional.defaultValue().equals(Optional.NULL) ? optional.defaultValue() : null;
    // The raw class of the generic type, so a List<X> field yields List.
    Class<?> raw = JSON.constructType(type).getRawClass();
    if (text == null) {
      if (optional == null) {
        throw new IllegalArgumentException("Required parameter " + name + " is not set");
      }
      // A primitive boolean field cannot hold null, so it gets false. @NullSafe fields get an
      // empty list, and other optional fields get null.
      return raw == boolean.class ? Boolean.FALSE : declared.isAnnotationPresent(NullSafe.class) ? new ArrayList<>() : null;
    }
    if (raw == String.class || raw == Object.class) {
      return text;
    }
    if (raw.isPrimitive() || Number.class.isAssignableFrom(raw) || raw == Boolean.class || raw.isEnum()) {
      // Simple values are converted from the text, for example "3" to 3 for an int and "LESS_THAN"
      // to the enum constant of that name.
      return JSON.convertValue(text, raw);
    }
    // Anything else is parsed as JSON into the full generic type. For example, a parameters
    // argument of [{"parameterName":"ms",...}] becomes a list of connector objects, whose unset
    // optional fields are then filled.
    return withDefaults(JSON.readValue(text, JSON.constructType(type)));
  }

  /** Fills the unset @Optional fields of a structured value with their defaults, as the runtime does. */
  private static Object withDefaults(Object value) throws Exception {
    // Each element of a list is filled in place.
    if (value instanceof List) {
      for (Object element : (List<?>) value) {
        withDefaults(element);
      }
    } else if (value != null && value.getClass().getName().startsWith("com.velmemex")) {
      for (Field field : parameterFields(value.getClass())) {
        // Only null @Optional fields get defaults. Because value is called with null text, the
        // required-parameter error cannot occur here.
        if (field.get(value) == null && field.isAnnotationPresent(Optional.class)) {
          field.set(value, value(null, field, field.getGenericType(), field.getName()));
        }
        // Recurses into the field's value afterwards, including a default just set, so nested
        // objects are filled too.
        withDefaults(field.get(value));
      }
    }
    return value;
  }
}
