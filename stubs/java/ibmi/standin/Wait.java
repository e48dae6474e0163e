package ibmi.standin;

/**
 * Part of the stand-in IBM i: program DEMOLIB/WAIT. One 4-byte binary parameter; waits that many
 * milliseconds.
 */
final class Wait implements Programs.Program {

  @Override
  public void call(Job job, byte[][] parameters) throws HostMessage.Failure {
    try {
      Thread.sleep(Wire.int32(parameters[0], 0));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw HostMessage.fail("CPF9898", "WAIT was interrupted.", "The job ended while WAIT was waiting.");
    }
  }
}
