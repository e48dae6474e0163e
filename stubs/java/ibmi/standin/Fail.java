package ibmi.standin;

/**
 * Part of the stand-in IBM i: program DEMOLIB/FAIL. It always ends with an escape message.
 */
final class Fail implements Programs.Program {

  @Override
  public void call(Job job, byte[][] parameters) throws HostMessage.Failure {
    throw HostMessage.fail("CPF9898", "Program FAIL in library DEMOLIB ended with an error.",
                           "FAIL sends this escape message on every call, so that a caller can see how a failing program is reported.");
  }
}
