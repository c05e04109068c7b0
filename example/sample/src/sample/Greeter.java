package sample;

public class Greeter {

    /**
     * Appends the name as given; null gives "Hello, null".
     */
    public String greet(String name) {
        // TODO greet in the user's language
        return "Hello, " + name;
    }
}
