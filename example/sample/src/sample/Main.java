/*
 * Prints Greeter's greeting for "world", Hello, world, to standard output.
 */
package sample;

public class Main {

    public static void main(String[] args) {
        System.out.println(new Greeter().greet("world"));
    }
}
