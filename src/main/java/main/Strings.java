package main;

/**
 * All game text, read by GameScreen.
 */
public final class Strings {

    /** General messages: loading title, fighter names, prompts, menus and ranking headings. */
    public static String[] messages = {
        "Loading",
        "Ray",
        "Mina",
        "Resume at stage ",
        "",
        "",
        "Do you want to",
        "quit the game?",
        "Yes",
        "No",
        "Best fighters",
        "of the city",
        "Resume",
        "Quit",
        "Help",
        "Quit to the menu?",
        "The fighter",
        " took the offer.",
        "and joined the gang."
    };

    /** Soft-key labels drawn at the bottom corners of the screen, picked by index. */
    public static String[] softKeys = {
        "", "", "",
        "Sound off", "Vol 1", "Vol 2", "Vol 3",
        "Pause", "", "Back", "", "Back", "", "",
        "Exit", "", "Continue", "Skip", "Vibra on", "Vibra off"
    };

    /** Scrolling credit lines; a leading \u3010 marks an indented heading. */
    public static String[] credits = {
        "\u3010Street Brawler",
        "Made by the team",
        "\u3010Design",
        "The Team",
        "\u3010Code",
        "The Team",
        "\u3010Art",
        "The Team",
        "\u3010Sound",
        "The Team",
        "\u3010Special thanks",
        "Our testers",
        "Thanks for playing!"
    };

    /** Help pages shown from the main menu and the pause menu, one array of lines per page. */
    public static String[][] helpPages = {
        {
            "2 4 6 8/arrows: walk",
            "1 3 7 9: walk diagonal",
            "5 or fire: attack",
            "Keep hitting: combo",
            "0: jump"
        },
        {
            "* and #: special moves",
            "Specials hit all",
            "around you.",
            "Left soft key: pause,",
            "or volume in menus.",
            "Right soft: continue"
        },
        {
            "Beat every wave of",
            "enemies to move on.",
            "The boss ends the",
            "stage. Clear all 7",
            "stages to free the",
            "city."
        },
        {
            "Hit enemies to score.",
            "Extra life every",
            "100000 points on easy,",
            "200000 on harder",
            "levels."
        },
        {
            "Enemies and crates",
            "may drop items.",
            "Walk onto an item",
            "and press 5 to pick",
            "it up. Food restores",
            "your health."
        }
    };

    /** Lines of the about screen, scrolled six at a time. */
    public static String[] aboutLines = {
        "Street Brawler",
        "Version 1.0",
        "",
        "The city is run by",
        "a crime syndicate.",
        "Two fighters take to",
        "the streets to win",
        "it back, one block",
        "at a time.",
        "",
        "Thanks for playing!"
    };

    /** Tutorial dialog: sections of {first, second} lines; null ends a section or the tutorial. */
    public static String[][][] tutorialDialogs = {
        {
            {"Welcome!", null},
            {"This is your training.", "Walk with 2 4 6 8,"},
            {"and 1 3 7 9 to move", "on the diagonals."},
            {"Three items will drop.", "Walk on them, press 5."},
            null
        },
        {
            {"Well done!", null},
            {"Now an enemy comes.", "Hit it with 5."},
            {"Keep pressing 5 to", "land a combo."},
            {"Beat it with the", "combo's last blow."},
            null
        },
        {
            {"Good!", null},
            {"Now many enemies will", "surround you."},
            {"Press * for a special", "that hits all around."},
            null
        },
        {
            {"All done!", null},
            {"Training complete.", "Good luck out there."},
            null
        },
        null
    };

    /** Goal hint shown during each tutorial lesson (1 to 3); index 0 is unused. */
    public static String[][] tutorialHints = {
        null,
        {"Pick up 3 items"},
        {"Finish with a combo"},
        {"Use the * special"}
    };

    /** The last boss's offer to join the syndicate, shown before the final choice. */
    public static String[] endingPrompt = {
        "You fight well.",
        "Join the syndicate",
        "and rule with me?"
    };

    /** Answers to the boss's offer: 0 accepts (bad ending), 1 refuses and fights on. */
    public static String[] endingChoices = {
        "Yes",
        "No"
    };

    /** Shown after refusing the offer, before the last fight goes on. */
    public static String[] continueText = {
        "Never! This city",
        "is not for sale."
    };

    /** Bad ending, first panel: the deal is made. */
    public static String[] endingIntro = {
        "You shake the boss's",
        "hand. The deal is",
        "done."
    };

    /** Bad ending, middle panel: the city falls to the syndicate. */
    public static String[] endingMiddle = {
        "The syndicate now",
        "holds the city in",
        "its iron grip."
    };

    /** Bad ending, closing panel. */
    public static String[] endingClosing = {
        "No one is left to",
        "fight for the streets.",
        "GAME OVER"
    };
}
