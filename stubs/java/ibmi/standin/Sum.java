package ibmi.standin;

import java.math.BigDecimal;

/**
 * Part of the stand-in IBM i: program DEMOLIB/SUM. Three packed decimal (15,2) parameters: a and
 * b in, c out; c = a + b.
 */
final class Sum implements Programs.Program {

  @Override
  public void call(Job job, byte[][] parameters) {
    BigDecimal sum = Packed.decode(parameters[0], 2).add(Packed.decode(parameters[1], 2));
    Packed.encode(sum, parameters[2]);
  }
}
