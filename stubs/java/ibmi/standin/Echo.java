package ibmi.standin;

/**
 * Part of the stand-in IBM i: program DEMOLIB/ECHO. Any parameters; each one's output is its
 * input bytes, so every value goes back as it came.
 */
final class Echo implements Programs.Program {

  @Override
  public void call(Job job, byte[][] parameters) {
    // The parameters are passed by reference: what came in is what goes out.
  }
}
