package ibmi.standin;

/**
 * Part of the stand-in IBM i: service program DEMOLIB/MATH. Procedure ADD takes two 4-byte
 * binary parameters by reference and returns their sum as an integer.
 */
final class MathServiceProgram implements Programs.ServiceProgram {

  @Override
  public int call(String procedure, byte[][] arguments) throws HostMessage.Failure {
    if (!procedure.equals("ADD")) {
      throw HostMessage.fail("CPF9801", "Object " + procedure + " in library DEMOLIB not found.",
                             "Service program MATH exports the procedure ADD only.");
    }
    return Wire.int32(arguments[0], 0) + Wire.int32(arguments[1], 0);
  }
}
