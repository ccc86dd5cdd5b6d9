/*
 * Drives a node-based menu scene. update first runs twelve loading phases, one per call, that load
 * sprites and parse the node resource into destination, key, offset and list tables. After that it
 * moves between nodes, spreading each node's loading over several calls so paint can show a
 * progress bar. Menu nodes are built lazily by buildNode with readChoiceImages, and child-list and
 * pair nodes by their own builders. goToNode turns menu actions and option numbers into nextNode
 * and a back history, and the static Game scene is told when nodes are set up, changed, advanced,
 * painted and touched. Nodes, menus and history exist only once the initial phases have finished.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Escena de nodos de menu: carga por fases, transiciones entre nodos y dibujado.
public class DCDay extends DisplayManager {

    /**
     * Tile drawn by paintTiles; it is loaded in phase 6, and paintTiles loads it again if it is
     * still null.
     */
    private Image tileImage;

    /**
     * Indexed by menu node id. It holds the low byte of each menu's getState, written on every
     * update and by goToNode, and read back by enterNode when a node is re-entered without a
     * choice.
     */
    private byte[] nodeStates; // Estado por nodo de los menus
    private boolean finished = false; // Se pone a true cuando se ha terminado la parte del bucle de inicializcion

    /**
     * Static, so it is shared by all instances. It is created only in phase 8, and the null checks
     * in pointerPressed and onVisibilityChange cover calls made before then.
     */
    private static Game scene; // Logica del nivel actual

    /**
     * The whole node resource, loaded in phase 8. The node builders read it later through
     * nodeOffsets, so it stays referenced while the scene lives.
     */
    private byte[] data;
    /**
     * Indexed by option number, not node id; a stored -1 means the option leads nowhere.
     */
    private short[] nodeNext; // Siguiente nodo al elegir una opcion X
    private short[] nodeOffsets; // Posiciones en data[] donde empiezan los datos de cada nodo
    /**
     * A negative key (a 0xFF byte read signed) puts the node in no group, so it is loaded and
     * cleared on its own.
     */
    private short[] nodeKeys; // Clave de cada nodo; los nodos con la misma clave se cargan juntos
    private boolean volumeSaved = false; // Saber cuando hay que restaurar el volumen que se ha bajado
    private int savedVolume; // Guardar el nivel de volumen al bajarlo para poder reestaurarlo cuando haya que volver a su valor

    // Piezas del marco de fondo
    public static Sprite bottomLeftCorner;
    /**
     * Set together by loadAssets; paintBackground draws the frame only once leftEdge is non-null.
     */
    private static Sprite bottomRightCorner, topLeftCorner, topRightCorner,
            topEdge, leftEdge, rightEdge;

    /**
     * Node currently shown. It starts at 0 and changes only when the change loop in update
     * switches to nextNode.
     */
    private int currentNode;
    private static int nextNode = -1; // Nodo al que se va; -1 = ninguno

    private Menu currentMenu;
    /**
     * Tables of the current node. They are nulled at the start of each change, so after enterNode
     * only the table matching the entered node's kind is non-null.
     */
    private short[] childIds, pairIds;

    /**
     * Per-node caches. nodeMenus and nodeActions are indexed by node id; nodeActions holds flat
     * (action id, option) pairs or null.
     */
    private Menu[] nodeMenus;
    private short[][] nodeActions;
    /**
     * childLists is indexed by id minus childBase, pairLists by id minus pairBase.
     */
    private short[][] childLists, pairLists;
    /**
     * Node ids form consecutive ranges: menus from 0 to choiceCount, then child lists, then pairs.
     * sceneStart is always 0, so childBase equals choiceCount. Example: counts 5, 2 and 3 give
     * menus 0-4, child lists 5-6 and pairs 7-9.
     */
    private int sceneStart, choiceCount, childBase, childCount, pairBase, pairCount;
    private boolean fromChoice; // Si el nodo se entro por eleccion de opcion
    private boolean recordHistory; // Si hay que guardar en el historial el nodo actual al salir de el
    private int[] history; // Historial de nodos visitados para "volver"
    /**
     * Number of valid entries in history; slots at or above it are stale.
     */
    private int historyTop;

    // Transicion entre nodos: progreso de carga
    private static boolean inTransition, busy;
    /**
     * Step total of the current load: fixed at 12 during init. For a node change it is countSteps
     * of a newly entered key plus countTargets of each node in loadList. paint divides by it for
     * the percentage.
     */
    public static int nbLoaded;
    /**
     * loadPhase counts steps done. loadSeq picks the source, -1 for the key's own steps or else an
     * index into loadList, and loadCount counts steps within that source.
     */
    private int loadPhase, loadSeq, loadCount;
    /**
     * Nodes whose targets are loaded in this change, in ascending id order.
     */
    private int[] loadList;
    /**
     * Built once per change by paint and dropped when the change ends.
     */
    private Menu overlay; // Menu con la hora que se muestra en algunas transiciones

    /**
     * Does one slice of work per call. While init is unfinished it runs one phase and returns.
     * Afterwards it carries out pending node changes, then advances the scene and the current
     * menu. It returns early during node loading, so neither is advanced while a load step runs.
     */
    public final void update(int ticks) {

        if (!finished) {

            if (!inTransition) {
                // Primera llamada: preparar las fases de carga
                nbLoaded = 12;
                loadPhase = 0;

                // Once set, paint draws the loading screen instead of the scene.
                inTransition = true;
                busy = true;

            } else if (loadPhase < nbLoaded) {
                // Only phases 1, 4, 6, 8 and 10 do work; the other phases just advance the
                // counter, so the progress bar still moves in even steps.
                switch (loadPhase) {
                    case 1:
                        Game.setPaused(false);
                        break;

                    case 4:
                        // Sprites and settings are reset before phase 6 loads new sprites, so the
                        // new sprites are not lost to the clear.
                        Sprite.clearSprites();
                        Settings.resetAll();
                        break;

                    case 6: {
                        // Two sprites of three frames each fill the menu's left slots, and two
                        // sprites of two frames each fill its right slots.
                        short[][] anim1 = Sprite.loadSpriteFrames(new int[] {
                            0x000300B9,
                            0x000300BD,
                            0x000300B4
                        }),
                                anim2 = Sprite.loadSpriteFrames(new int[] {
                            0x000300B7,
                            0x000300C1,
                            0x000300B5
                        });
                        Menu.setLeftSlots(new Sprite(anim1, true),
                                new Sprite(anim2, true));
                        short[][] pairA = Sprite.loadSpriteFrames(new int[] {
                            0x000B00F7,
                            0x000300BB
                        }),
                                pairB = Sprite.loadSpriteFrames(new int[] {
                            0x000B00F9,
                            0x000300BF
                        });
                        Menu.setRightSlots(new Sprite(pairA, true),
                                new Sprite(pairB, true));
                        tileImage = GameCanvas.loadImage(0x00010003);
                        break;
                    }

                    case 8: {
                        // The scene is created before any node is parsed or built, because
                        // buildNode calls into it.
                        scene = new Game(this);
                        data = GameCanvas.loadResource(0x00010000);

                        // Tabla de destinos de cada opcion
                        int p = 0;
                        // Option table: an unsigned count byte, then that many two-byte values,
                        // high byte first. The high byte is sign-extended, so 0xFF 0xFF reads as
                        // -1. Example: a count of 2 leaves p at 5, and the byte after the table is
                        // skipped, so the range counts start at 6.
                        int n = data[p++] & 0xFF;
                        nodeNext = new short[n];
                        for (int i = 0; i < n; i++) {
                            nodeNext[i] = (short) ((data[p++] << 8) | (data[p++] & 0xFF));
                        }
                        p++;

                        // Rangos de nodos: menus, listas de hijos y pares
                        sceneStart = 0;
                        // Each range count is one unsigned byte, so a range holds at most 255
                        // nodes.
                        choiceCount = data[p++] & 0xFF;
                        childBase = sceneStart + choiceCount;
                        childCount = data[p++] & 0xFF;
                        pairBase = childBase + childCount;
                        pairCount = data[p++] & 0xFF;

                        // Lee la tabla de claves del nivel
                        int total = choiceCount + childCount + pairCount;

                        nodeKeys = new short[total];
                        for (int i = 0; i < total; i++) {
                            // The key byte is read signed, so 0xFF becomes -1, meaning no group.
                            nodeKeys[i] = (short) data[p++];
                        }

                        // Lee los desplazamientos de cada nodo dentro de data[]
                        nodeOffsets = new short[total];
                        for (int i = 0; i < total; i++) {
                            // Two bytes each, high first, giving where a node's record starts in
                            // data.
                            nodeOffsets[i] = (short) ((data[p++] << 8) | (data[p++] & 0xFF));
                        }

                        // Nodo inicial del nivel
                        nextNode = data[p] & 0xFF;

                        // Los menus se construyen bajo demanda; las listas de hijos y pares se leen ya
                        nodeMenus = new Menu[choiceCount];
                        nodeActions = new short[choiceCount][];
                        childLists = new short[childCount][];
                        pairLists = new short[pairCount][];

                        // The start node just read is left in nextNode, so the first update after
                        // init enters it through the change loop. index walks the child ids and
                        // then the pair ids, matching the ranges above.
                        int index = choiceCount;

                        for (int i = 0; i < childCount; ++i, ++index) {
                            buildChildList(index);
                        }

                        for (int i = 0; i < pairCount; ++i, ++index) {
                            buildPairList(index);
                        }

                        // Iniciar historial de nodos
                        history = new int[choiceCount + pairCount + childCount];
                        // history has one slot per node id. It starts empty, and no node is
                        // recorded until enterNode sets recordHistory.
                        historyTop = 0;
                        recordHistory = false;

                        // Iniciar estados de los menus
                        nodeStates = new byte[choiceCount];

                        // Registers the inventory items from their own resource; restart runs it
                        // again.
                        loadItems();
                        break;
                    }

                    case 10:
                        // Pending settings are cleared and the resource named by
                        // Settings.resourceId is reset near the end of init.
                        Settings.clearPending();
                        GameCanvas.resetResource(Settings.resourceId);
                        break;
                }

                // Avanzar a la siguiente tarea de carga pesada
                loadPhase++;

            } else {
                // Fin de inicializacion
                finished = true;
                // Init ends only on the call after the last phase, so the bar reaches 100 percent
                // first.
                inTransition = busy = false;
            }
            // Every init call returns here, so scene.advance and menu input wait until init is
            // finished.
            return;
        } else // Bucle de cambio de nodo
            while (nextNode != -1) {
                // timeLeft shrinks once per pass of the loop and never goes below zero. Example:
                // 100 left with ticks 150 gives 0.
                if (Settings.timeLeft > 0) {
                    // Descontar el tiempo transcurrido sin bajar de cero
                    Settings.timeLeft -= ticks;

                    if (Settings.timeLeft < 0) {
                        Settings.timeLeft = 0;
                    }
                }

                if (!inTransition) {
                    // Keys of the node being left and the node being entered decide what is
                    // cleared and what is loaded.
                    short prev = nodeKeys[currentNode],
                            current = nodeKeys[nextNode];

                    // Liberar los nodos del actual
                    if ((prev >= 0) && (prev != current)) {
                        // When a grouped node is left for a different key, the scene gets moveNode
                        // and every node holding the old key is cleared. Otherwise only the
                        // current node is cleared, which keeps a shared group loaded.
                        scene.moveNode(prev, current);

                        for (int i = 0; i < nodeKeys.length; i++) {
                            if (nodeKeys[i] == prev) {
                                scene.clearNode(i);
                            }
                        }
                    } else {
                        scene.clearNode(currentNode);
                    }

                    // Nulled so menu input and painting can't reach the old node; enterNode sets
                    // the new node's tables.
                    currentMenu = null;
                    childIds = null;
                    pairIds = null;

                    GameCanvas.clearItems();

                    nbLoaded = 0;

                    if ((current >= 0) && (current != prev)) {
                        // A newly entered key loads its own steps first (loadSeq -1), then the
                        // targets of every node sharing that key.
                        nbLoaded += scene.countSteps(current);
                        // Cargar primero los pasos de la clave y luego los nodos que la comparten
                        loadSeq = -1;

                        // Contar nodos relacionados (comparten clave)
                        int cnt = 0;

                        for (int i = 0; i < nodeKeys.length; i++) {
                            if (nodeKeys[i] == current) {
                                cnt++;
                            }
                        }

                        loadList = new int[cnt];

                        int ofs = 0;

                        for (int i = 0; i < nodeKeys.length; i++) {
                            if (nodeKeys[i] == current) {
                                loadList[ofs++] = i;
                            }
                        }
                    } else {
                        // Same key or no key: only the next node's targets are loaded, starting at
                        // loadSeq 0.
                        loadList = new int[]{nextNode};
                        loadSeq = 0;
                    }

                    // Sumar los pasos de carga de cada nodo
                    for (int j = 0, node; j < loadList.length; j++) {
                        node = loadList[j];

                        nbLoaded += scene.countTargets(node);
                    }

                    // Si hay algo que cargar, empezar la transicion
                    if (nbLoaded > 0) {
                        // When there is work, the change starts and update returns; later calls
                        // run one step each. When nbLoaded is 0, control falls through and
                        // switches node in this same call.
                        loadPhase = loadCount = 0;

                        inTransition = busy = true;

                        GameCanvas.clearItems();

                        return;
                    }
                } else
                // Avanzar un paso de carga por llamada
                if (loadPhase < nbLoaded) {
                    int nb;

                    // Example: a key with 2 steps and nodes A (3 targets) and B (1) give nbLoaded
                    // 6. Successive calls run key 0, key 1, A 0, A 1, A 2 and B 0.
                    if (loadSeq == -1) {
                        short key = nodeKeys[nextNode];

                        scene.stepNode(key, loadCount);
                        nb = scene.countSteps(key);

                    } else {
                        int target = loadList[loadSeq];
                        scene.stepTarget(target, loadCount);
                        nb = scene.countTargets(target);
                    }

                    // Once a source's count is reached, loadCount restarts and the next source in
                    // loadList is used.
                    if (++loadCount == nb) {
                        loadCount = 0;
                        ++loadSeq;
                    }

                    loadPhase++;

                    return;

                } else if (Settings.timeLeft != 0) {
                    // Esperar a que se agote el tiempo
                    return;

                } else {
                    // Fin de la transicion
                    inTransition = busy = false;
                    // The change ends only after loading is done and timeLeft is zero. Clearing
                    // overlay makes paint build fresh clock text for the next clock screen, and
                    // resetting loadPhase restores the phase-0 painting paint checks for.
                    overlay = null;
                    loadPhase = 0;
                }

                // Cambiar al nuevo nodo
                int prev = currentNode;
                // nextNode is cleared before enterNode, so a goToNode made while entering can
                // queue a further change.
                currentNode = nextNode;

                nextNode = -1;

                // Recortar el historial si el nodo ya estaba en el
                int i = historyTop;

                // Searches from the top down; if the entered node is already recorded, historyTop
                // drops to its slot, removing it and everything above. Example: history 3, 7, 9
                // with top 3; entering 7 leaves only 3.
                while (--i >= 0) {
                    if (history[i] == currentNode) {
                        historyTop = i;
                        break;
                    }
                }

                enterNode(currentNode);

                // The scene receives the new node's menu, which enterNode has just set.
                scene.transition(prev, currentNode, currentMenu);

                // Nodo con dos destinos: el nivel decide cual se toma
                if (pairIds != null) {
                    // Pair entries are option numbers passed to goToNode, which sets nextNode, so
                    // the loop runs again and enters the chosen node in the same call. An option
                    // whose destination is -1 ends the loop.
                    if (scene.isPairNode(currentNode)) {
                        goToNode(pairIds[0]);

                    } else {
                        goToNode(pairIds[1]);
                    }
                }
            }

        // Actualizar nodo actual
        goToNode(scene.advance(currentNode, ticks));

        // Actualizar menu simple
        if (currentMenu != null) {
            // The node change asked for by scene.advance is applied first. Then the menu gets the
            // ticks and may return an action: [1, option] moves by that option, and [0, id] looks
            // the id up in the node's fixed action pairs.
            int[] action = currentMenu.getAction(ticks);
            // Stored on every update, so a later return to this node can restore it.
            nodeStates[currentNode] = (byte) currentMenu.getState();

            if (action != null) {
                if (action[0] == 1) {
                    // Ir al destino indicado
                    goToNode(action[1]);

                } else if (action[0] == 0) {
                    boolean internal = false;

                    // Buscar la accion en la tabla del nodo
                    short[] acts = nodeActions[currentNode];

                    if (acts != null) {
                        // The i++ inside the test reads the action id, leaving i on its option;
                        // the loop step then moves to the next pair. There is no break, so each
                        // matching pair calls goToNode and the last one sets nextNode.
                        for (int i = 0; i < acts.length; i++) {
                            if (acts[i++] == action[1]) {
                                goToNode(acts[i]);
                                internal = true;
                            }
                        }
                    }

                    if (!internal) {
                        // An unmatched action id 5 goes back one node through the history.
                        if (action[1] == 5) {
                            // Volver al nodo anterior
                            goToNode(-3);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the seven frame sprites once; a non-null bottomLeftCorner marks them as loaded, so
     * later calls return at once.
     */
    public static void loadAssets() {
        if (bottomLeftCorner != null) {
            return;
        }

        // Sprites del marco
        bottomLeftCorner = new Sprite(Sprite.loadSpriteData(0x00030098), false);
        bottomRightCorner = new Sprite(Sprite.loadSpriteData(0x0003009B), false);
        leftEdge = new Sprite(Sprite.loadSpriteData(0x000200B1), false);
        topEdge = new Sprite(Sprite.loadSpriteData(0x000200B0), false);
        rightEdge = new Sprite(Sprite.loadSpriteData(0x000200BD), false);
        topLeftCorner = new Sprite(Sprite.loadSpriteData(0x000200AC), false);
        topRightCorner = new Sprite(Sprite.loadSpriteData(0x000200A9), false);
    }

    /**
     * While a change runs it draws a loading screen chosen by nextNode, with a progress bar.
     * Otherwise it draws the current node, then its menu, then the info-level column.
     */
    public final void paint(Graphics g) {

        if (inTransition) {

            g.setColor(0x00000000);
            g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

            // Porcentaje de carga completado
            int loadPct = loadPhase * 100 / nbLoaded;

            // Barra de progreso
            int barW = GameCanvas.getScreenWidth() >> 1,
                    barH = 5,
                    barX = (GameCanvas.getScreenWidth() >> 1) - barW / 2,
                    barY = GameCanvas.getScreenHeight() / 2 - 2;

            // Example with a 240 x 320 screen: barW 120, barX 60 and barY 158. At 50 percent,
            // fillW is 119 * 50 / 100 = 59, and the inner fill is 57 px wide starting at barX + 2.
            int fillW = ((barW - 1) * loadPct) / 100;

            // For nodes 0x20 and 0x2C the screen stays plain black with no bar.
            if (nextNode == 0x20 || nextNode == 0x2C) {
                return;
            } else if (nextNode == 0x2A || nextNode == 0x28 || nextNode == 0x29 || nextNode == 0x2B) {

                // Clock screens for nodes 0x28 to 0x2B.
                g.setColor(0x00000000);
                g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

                // The overlay is built only while loadPhase is 0, before the first load step, and
                // only with these touch and selection values.
                if ((Settings.touchMode == 0 || Settings.touchMode == -1)
                        && (Game.pendingSelection == 0 || Game.pendingSelection == -1)
                        && loadPhase == 0) {

                    // A timeLeft of 3000 makes update hold the finished load until that many ticks
                    // have passed.
                    if (Settings.timeLeft == 0 && Game.pendingSelection == -1) {
                        Settings.timeLeft = 3000;
                    }

                    if (overlay == null) {
                        int hour, hour2;

                        // The start hour is 11 plus the offset scaled by 1, 2 or 4, and the second
                        // hour is that many hours later, both mod 24. Example: format 24 with
                        // offset 2 gives 13 and 14; format 12 with offset 7 gives 1 and 3.
                        if (Settings.clockFormat == 24) {
                            hour2 = ((hour = (11 + Settings.clockOffset) % 24) + 1) % 24;
                        } else if (Settings.clockFormat == 12) {
                            hour2 = ((hour = (11 + (Settings.clockOffset << 1)) % 24) + 2) % 24;
                        } else {
                            hour2 = ((hour = (11 + (Settings.clockOffset << 2)) % 24) + 4) % 24;
                        }

                        String[] times = {
                            "", ""
                        };
                        StringBuffer sb = new StringBuffer(),
                                sb2 = new StringBuffer();
                        // Twelve-hour text: hour 0 gives "12:00 A.M.", 13 gives "1:00 P.M." and 12
                        // gives "12:00 P.M.".
                        if (hour == 0 || hour == 12) {
                            sb.append("12");
                        } else {
                            sb.append(hour % 12);
                        }

                        if (hour < 12) {
                            sb.append(":00 A.M.");
                        } else {
                            sb.append(":00 P.M.");
                        }

                        times[0] = sb.toString();

                        if (hour2 == 0 || hour2 == 12) {
                            sb2.append("12");
                        } else {
                            sb2.append(hour2 % 12);
                        }

                        if (hour2 < 12) {
                            sb2.append(":00 A.M.");
                        } else {
                            sb2.append(":00 P.M.");
                        }

                        times[1] = sb2.toString();

                        overlay = new Menu();
                        overlay.setGrid(1, 1, 3);

                        // When either hour is 1 or 13 and the language is "es" or "it", both times
                        // shrink to the A.M. or P.M. marker of the first hour. A different string
                        // is then chosen by whether the first hour is 1 or 13.
                        if ((hour2 == 1 || hour == 1 || hour2 == 13 || hour == 13)
                                && (GameCanvas.getLanguageName().equals("es")
                                || GameCanvas.getLanguageName().equals("it"))) {

                            if (hour < 12) {
                                times[1] = "A.M.";
                                times[0] = "A.M.";
                            } else {
                                times[1] = "P.M.";
                                times[0] = "P.M.";
                            }

                            if (hour == 1 || hour == 13) {
                                overlay.addText(0, 1, GameCanvas.formatString(GameCanvas.loadString(0x000001FE), times), null, -1);

                            } else {
                                overlay.addText(0, 1, GameCanvas.formatString(GameCanvas.loadString(0x000001FD), times), null, -1);
                            }

                        } else {
                            overlay.addText(0, 1, GameCanvas.formatString(GameCanvas.loadString(0x00000158), times), null, -1);
                        }

                        // The overlay fills the screen and is laid out once. buildShadowFrames
                        // makes Menu.shadowFrames only the first time.
                        overlay.setSpacing(9);
                        overlay.setColors(Settings.neutralColor, Settings.neutralColor, Settings.neutralColor);

                        overlay.setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                        overlay.layout();

                        buildShadowFrames();
                    }
                }

                if (overlay != null) {
                    overlay.paint(g, 0, 0);
                    // The frame is drawn with the current percentage, so it advances with the
                    // load.
                    overlay.paintFrame(g, 0, 0, loadPct);
                }

                // Clock screens move the bar to the bottom: a 320-pixel screen gives barY 310.
                barY = GameCanvas.getScreenHeight() - barH - 5;

            } else if (nextNode == 0x23) {
                // Node 0x23 gets the framed background at every load step.
                paintBackground(g);
            } else if (loadPhase == 0) {
                // The frame is drawn only at loadPhase 0; after that the black fill at the top of
                // paint stays under the bar.
                if (nextNode != -1
                        && nextNode != 0x2C
                        && nextNode != 0x21
                        && nextNode != 0x08
                        && nextNode != 0x25
                        && nextNode != 0x26
                        && nextNode != 0x27
                        && nextNode != 0x07
                        && nextNode != 0x20
                        && nextNode != 0x2D
                        && nextNode != 0x2E
                        && nextNode != 0x35
                        && (nextNode != 0x00 || currentNode != 0x21)
                        && (nextNode != 0x00 || currentNode != 0x2C)
                        && (nextNode != 0x0F || currentNode != 0x28)
                        ) {
                    paintBackground(g);
                } else {
                    g.setColor(0x00000000);
                    g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
                }
            }

            // Fondo
            g.setColor(0x00000000);
            // drawRect covers one pixel more in each direction than fillRect, so the border
            // encloses the black box.
            g.fillRect(barX, barY, barW, barH);
            g.setColor(0x00C38931);
            g.drawRect(barX, barY, barW, barH);

            // Progreso
            g.setColor(0x00FFD968);
            g.fillRect(barX + 2, barY + 2, fillW - 2, 2);

        } else {
            // Renderizar nodo actual a pantalla
            scene.paintNode(currentNode, g);

            // Dibujar menu del nodo
            if (currentMenu != null) {
                // The scene draws the menu after the node, so the menu is on top.
                scene.paintNodeMenu(currentNode, g, currentMenu);
            }

            // The column is skipped on nodes 0x28, 0x29 and 0x2B and when infoLevel is 0 or less.
            if (currentNode != 0x28
                    && currentNode != 0x29
                    && currentNode != 0x2B
                    && Game.infoLevel > 0) {

                // Superponer una columna de imagenes elegida segun el nivel
                int i = Math.min(Assets.edgeImages.length - 1, (Game.infoLevel - 1) * (Game.infoLevel - 1) * Assets.edgeImages.length / 122500);

                // Sixteen rows are drawn down the left edge.
                for (int row = 0; row < 16; row++) {

                    // Every row uses the height of edgeImages[0], so all the images are expected to
                    // have the same height.
                    g.drawImage(Assets.edgeImages[i], 0, row * Assets.edgeImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                }

            }
        }
    }

    /**
     * Touches are dropped during changes. Otherwise the menu gets the touch unless input is
     * locked, and the scene gets it in either case.
     */
    public final void pointerPressed(int px, int py) {
        if (inTransition) {
            return; // Ignorar entrada durante transiciones
        }

        if (currentMenu != null && !Game.inputLocked)
        // Delegar entrada al menu
        {
            currentMenu.handlePointer(px, py);
        }

        // Notificar al nivel
        if (scene != null) {
            scene.pointerNode(currentNode, px, py);
        }
    }

    /**
     * Reacts to numbered state codes: 0 pauses and may mute, 1 restores volume, 5 resumes, and 4
     * rebuilds the current node. It does nothing before phase 8 has created the scene.
     */
    public final void onVisibilityChange(int state) {
        if (scene == null) {
            return;
        }

        if (state == 0) {
            scene.pause();
            Menu.pendingAction = 0;

            // En estos nodos se silencia el sonido mientras tanto
            if (currentNode == 0x2C || currentNode == 0x21 || currentNode == 0x20 || currentNode == 0x2A) {
                // Only these nodes mute. volumeSaved is set only when the volume was non-zero, so
                // state 1 restores only after a real mute.
                savedVolume = GameCanvas.getVolume();

                if (savedVolume != 0) {
                    GameCanvas.setMusicState(0);
                    GameCanvas.setVolume(0);
                    volumeSaved = true;
                }
            }
        }

        if (state == 1) {
            if (volumeSaved) {
                GameCanvas.setMusicState(savedVolume);
                GameCanvas.setVolume(savedVolume);
                volumeSaved = false;
            }

            // The pending menu action is cleared on states 0 and 1, so input made around the
            // change is ignored.
            Menu.pendingAction = 0;
        }

        if (state == 5) {
            scene.resume();
        }

        if (state == 4) {
            // Descartar menus construidos y volver a entrar en el nodo actual
            unloadAll();
            scene.release();
            enterNode(currentNode);
        }
    }

    /**
     * Item 15 is registered with fixed text and no image before the table entries.
     */
    private static void loadItems() {
        GameCanvas.putItem(15, 0x153,
                null,
                0);
        byte[] db = GameCanvas.loadResource(0x000B0100);
        int op = 1;
        // The count is a signed byte, so 0 or a value with the high bit set reads no entries.
        int ne = db[0];

        while (ne-- > 0) {
            // Cada entrada: tipo, id, imagen y un byte final
            int itemId = db[op++];
            // Each entry is 11 bytes: the item id, a 4-byte big-endian text id, a 4-byte image id,
            // and a priority byte. A text id of -1 skips the entry but still advances op.
            int textId = (db[op++] << 24) | (db[op++] << 16) | ((db[op++] << 8) + (db[op++] & 0xFF));
            int imageId = (db[op++] << 24) | (db[op++] << 16) | ((db[op++] << 8) + (db[op++] & 0xFF));
            int priority = db[op++];

            // Each entry is ten bytes: an id byte, four text-id bytes, four image-id bytes and a
            // priority byte. Four 0xFF bytes read as -1. Image id -1 loads no image, and a null
            // loadImage result falls back to loadTileImage.
            if (textId != -1) {
                Image img = null;

                if (imageId != -1 && ((img = GameCanvas.loadImage(imageId)) == null)) {
                    img = Sprite.loadTileImage(imageId, 0, 1);
                }

                GameCanvas.putItem(itemId, textId, img, priority);
            }
        }
    }

    // Entrar en un nodo: menu, lista de hijos o par de destinos
    private void enterNode(int nodeId) {
        // Ids outside all three ranges are ignored, which leaves the current tables null.
        if ((nodeId < 0) || (nodeId >= choiceCount + pairCount + childCount)) {
            return;
        }

        if (nodeId < choiceCount) {
            // Nodo con opciones de menu

            if (nodeMenus[nodeId] == null) {
                // A newly built menu starts in state 0.
                buildNode(nodeId);

                // Estado por defecto
                nodeMenus[nodeId].setState(0);
            }

            currentMenu = nodeMenus[nodeId];

            // A node entered by choosing an option starts fresh; a node reached by going back
            // restores its saved state.
            if (fromChoice) // Empezar con el estado por defecto
            {
                currentMenu.setState(0);
            } else // Restaurar estado anterior del menu
            {
                currentMenu.setState(nodeStates[currentNode] & 0xFF);
            }

            // The scene sets up the menu in stages 2 and 3, around layout; stages 0 and 1 run
            // inside buildNode.
            scene.initNode(nodeId, currentMenu, 2);
            currentMenu.layout();
            scene.initNode(nodeId, currentMenu, 3);
            // Menu and child nodes are pushed on the history when left, and pair nodes are not, so
            // going back skips them.
            recordHistory = true;
        } else if (nodeId < choiceCount + childCount) {
            // Nodo padre con lista de hijos

            if (childLists[nodeId - childBase] == null) {
                // Lists built in phase 8 are reused; one is rebuilt only if its slot is empty.
                buildChildList(nodeId);
            }

            childIds = childLists[nodeId - childBase];
            recordHistory = true;
        } else if (nodeId < choiceCount + childCount + pairCount) {
            // Nodo con dos destinos posibles

            if (pairLists[nodeId - pairBase] == null) {
                buildPairList(nodeId);
            }

            pairIds = pairLists[nodeId - pairBase];
            recordHistory = false;
        }
    }

    /**
     * Parses a menu record: count, two layout bytes, mode, header text and image, margin, two
     * fixed action slots, then the options. It stores the Menu and its action pairs, and the scene
     * is called at stages 0 and 1.
     */
    private void buildNode(int index) {
        byte[] db = data;
        int p = nodeOffsets[index];

        // Construir nodo en Menu
        Menu m = new Menu();
        scene.initNode(index, m, 0);
        Vector acts = new Vector();

        // Signed byte, so a value with the high bit set gives no options.
        int optionCount = db[p++];
        int px, py, firstTextId, secondTextId;
        int ntext;
        String text;
        Image[][] choiceIcons = new Image[1][];
        Sprite[] choiceSprites = new Sprite[1];
        boolean[] useSprite = new boolean[1];
        Image img = null;
        Sprite spr = null;
        boolean useSpr = false;
        int margin;
        int textId;
        int valueDest = 0;
        int dest = 0;

        // Disposicion del menu
        px = db[p++];
        py = db[p++];
        // The scene gets the two layout bytes and the option count.
        scene.setNodeLayout(index, m, px, optionCount, py);

        // Modo del menu
        byte mode = db[p++];
        scene.setNodeMode(m, mode);

        // Texto e imagen de cabecera
        ntext = ((db[p++] << 24) | (db[p++] << 16) | ((db[p++] << 8) + (db[p++] & 0xFF)));
        // The scene gets the id and the loaded string and may return different text.
        text = scene.resolveText(index, ntext, GameCanvas.loadString(ntext));
        useSprite[0] = false;
        // The header uses one image entry of five bytes.
        p = readChoiceImages(db, p, 1, choiceIcons, choiceSprites, useSprite);
        img = choiceIcons[0] == null ? null : choiceIcons[0][0];
        spr = choiceSprites[0];
        useSpr = useSprite[0];

        margin = db[p++];

        // A header is set only when it has text or an image, passing the sprite or the image as
        // readChoiceImages decided.
        if (useSpr) {
            if ((text != null) || (spr != null)) {
                scene.setNodeText(index, m, text, spr, margin);
            }
        } else if ((text != null) || (img != null)) {
            scene.setNodeText(index, m, text, img, margin);
        }

        // Dos acciones fijas, cada una con destino opcional (255 = ninguno)
        ntext = db[p++];
        // Each slot is an action byte read signed and an option byte. Both slots go to
        // setActionSlot, but only slots whose option isn't 255 enter nodeActions.
        dest = db[p++] & 0xFF;

        if (dest != 255) {
            acts.addElement(new int[]{
                ntext, dest
            });
        }

        scene.setActionSlot(index, m, ntext, 0);
        ntext = db[p++];
        dest = db[p++] & 0xFF;

        if (dest != 255) {
            acts.addElement(new int[]{
                ntext, dest
            });
        }

        scene.setActionSlot(index, m, ntext, 1);

        // Opciones del menu
        for (int i = 0, j; i < optionCount; ++i) {
            // Leer tipo de opcion
            j = db[p++];

            // Each option starts with a type byte. Types 0 to 4 are parsed; any other type reads
            // nothing further.
            switch (j) {
                case 0: // Texto + iconos
                {
                    // Texto
                    textId = ((db[p++] << 24) | (db[p++] << 16) | ((db[p++] << 8) + (db[p++] & 0xFF)));
                    text = scene.resolveText(index, textId, GameCanvas.loadString(textId));

                    // Icono(s)
                    useSprite[0] = false;
                    // Three image entries follow the text.
                    p = readChoiceImages(db, p, 3, choiceIcons, choiceSprites, useSprite);
                    useSpr = useSprite[0];

                    // Destino
                    dest = db[p++] & 0xFF;

                    // An option byte of 255 becomes -1, meaning no destination.
                    if (dest == 0xFF) {
                        dest = -1;
                    }

                    if (useSpr) {
                        // The type byte itself, 0 here, is passed on.
                        scene.addChoice(index, m, i, j, text, choiceSprites[0], dest);
                    } else {
                        scene.addChoice(index, m, i, j, text, choiceIcons[0], dest);
                    }
                    break;
                }
                case 1: // Texto + lista de elementos
                {
                    // Texto
                    textId = ((db[p++] << 24) | (db[p++] << 16) | ((db[p++] << 8) + (db[p++] & 0xFF)));
                    text = scene.resolveText(index, textId, GameCanvas.loadString(textId));

                    // Icono(s)
                    useSprite[0] = false;
                    // Four header images are read before the item list.
                    p = readChoiceImages(db, p, 4, choiceIcons, choiceSprites, useSprite);
                    Image[] icons = choiceIcons[0];
                    Sprite iconSprite = choiceSprites[0];
                    useSpr = useSprite[0];

                    // Numero de elementos
                    px = db[p++] & 0xFF;

                    String[] sList = new String[px];

                    // Textos de los elementos
                    for (int k = 0; k < px; ++k) {
                        textId = ((db[p++] << 24) | (db[p++] << 16) | ((db[p++] << 8) + (db[p++] & 0xFF)));
                        sList[k] = scene.resolveText(index, textId, GameCanvas.loadString(textId));
                    }

                    // Presetting the flag forces the item images into sprite mode whenever the
                    // header images were sprites.
                    useSprite[0] = useSpr;

                    // Imagenes de los elementos
                    p = readChoiceImages(db, p, px, choiceIcons, choiceSprites, useSprite);

                    Image[] iList = choiceIcons[0];
                    Sprite sprite = choiceSprites[0];
                    boolean useSpr2 = useSprite[0];

                    // Destino
                    dest = db[p++] & 0xFF;

                    if (dest == 0xFF) {
                        dest = -1;
                    }

                    if (useSpr2) {
                        scene.addChoice(index, m, i, text, iconSprite, sList, sprite, dest);
                    } else {
                        scene.addChoice(index, m, i, text, icons, sList, iList, dest);
                    }
                    break;
                }
                case 2: // Texto + dos valores
                {
                    // Texto
                    textId = ((db[p++] << 24) | (db[p++] << 16) | ((db[p++] << 8) + (db[p++] & 0xFF)));
                    text = scene.resolveText(index, textId, GameCanvas.loadString(textId));

                    // Icono(s)
                    useSprite[0] = false;
                    p = readChoiceImages(db, p, 4, choiceIcons, choiceSprites, useSprite);
                    useSpr = useSprite[0];

                    // Two unsigned value bytes and an option byte.
                    px = db[p++] & 0xFF;
                    py = db[p++] & 0xFF;
                    valueDest = db[p++] & 0xFF;

                    // Destino
                    if (valueDest == 0xFF) {
                        valueDest = -1;
                    }

                    if (useSpr) {
                        scene.addChoice(index, m, i, text, choiceSprites[0], px, py, valueDest);
                    } else {
                        scene.addChoice(index, m, i, text, choiceIcons[0], px, py, valueDest);
                    }
                    break;
                }
                case 3: // Se lee y se descarta
                {
                    // One byte is skipped, the two texts still go through resolveText, the three
                    // images are read, and two more bytes are skipped; no option is added.
                    p++;
                    firstTextId = ((db[p++] << 24) | (db[p++] << 16) | ((db[p++] << 8) + (db[p++] & 0xFF)));
                    scene.resolveText(index, firstTextId, GameCanvas.loadString(firstTextId));
                    secondTextId = ((db[p++] << 24) | (db[p++] << 16) | ((db[p++] << 8) + (db[p++] & 0xFF)));
                    scene.resolveText(index, secondTextId, GameCanvas.loadString(secondTextId));

                    // Icono(s)
                    useSprite[0] = false;
                    p = readChoiceImages(db, p, 3, choiceIcons, choiceSprites, useSprite);

                    // Dos bytes sin uso
                    p++;
                    p++;
                    break;
                }
                case 4: // Texto + un icono, sin destino
                {
                    // Texto
                    textId = ((db[p++] << 24) | (db[p++] << 16) | ((db[p++] << 8) + (db[p++] & 0xFF)));
                    text = scene.resolveText(index, textId, GameCanvas.loadString(textId));

                    // Icono(s)
                    useSprite[0] = false;
                    p = readChoiceImages(db, p, 1, choiceIcons, choiceSprites, useSprite);
                    useSpr = useSprite[0];

                    if (useSpr) {
                        // Passes type 1 and no destination.
                        scene.addChoice(index, m, i, 1, text, choiceSprites[0], -1);
                    } else {
                        scene.addChoice(index, m, i, 1, text, choiceIcons[0], -1);
                    }
                    break;
                }
            }
        }

        // Stage 1 marks the menu as complete.
        scene.initNode(index, m, 1); // Menu completo

        scene.commitMenu(m);
        nodeMenus[index] = m;

        // Pares (accion, destino) del nodo
        short[] actionTable = null;

        if (acts.size() > 0) {
            // Flat table: slots with actions 2 and 5 leading to options 3 and 7 give 2, 3, 5, 7.
            actionTable = new short[acts.size() << 1];

            for (int i = 0; i < acts.size(); ++i) {
                int[] action = (int[]) acts.elementAt(i);
                actionTable[i << 1] = (short) action[0];
                actionTable[(i << 1) + 1] = (short) action[1];
            }
        }

        nodeActions[index] = actionTable;
    }

    /**
     * Reads count entries of five bytes and returns the advanced pointer. If any entry has type 2
     * or 3, every id becomes a frame of one Sprite. Otherwise types 0 and 1 load images and other
     * types give null. useSprite is only ever set, never cleared, so callers preset it.
     */
    private static int readChoiceImages(byte[] data, int pointer, int count, Image[][] images, Sprite[] sprites, boolean[] useSprite) {
        images[0] = null;
        sprites[0] = null;

        // Cargar identificadores todos primero (por si hay alguno sprite)
        int[] ids = new int[count];
        int[] types = new int[count];

        for (int k = 0; k < count; ++k) {
            // Four id bytes followed by one type byte.
            ids[k] = ((data[pointer++] << 24) | (data[pointer++] << 16) | ((data[pointer++] << 8) + (data[pointer++] & 0xFF)));

            // Tipo de recurso
            types[k] = data[pointer++];

            // Los tipos 2 y 3 son sprites
            useSprite[0] |= (types[k] == 0x02) || (types[k] == 0x03);
        }

        if (useSprite[0]) {
            // Todos los recursos forman un unico sprite
            short[][] frames = new short[count][];

            // In sprite mode every id, type 0 and 1 included, is loaded as sprite data.
            for (int k = 0; k < count; ++k) {
                frames[k] = Sprite.loadSpriteData(ids[k]);
            }

            sprites[0] = new Sprite(frames, true);
        } else {
            // Cargar imagenes sueltas
            for (int k = 0; k < count; ++k) {
                Image image;

                if (types[k] == 0x00) {
                    image = GameCanvas.loadImage(ids[k]);
                } else if (types[k] == 0x01) {
                    image = Sprite.loadTileImage(ids[k], 0, 1);
                } else
                {
                    image = null;
                }

                // Guardar (si existe algo)
                if (image != null) {
                    // The array is made only when some image loads, so images[0] may stay null or
                    // hold null slots.
                    if (images[0] == null) {
                        images[0] = new Image[count];
                    }

                    images[0][k] = image;
                }
            }
        }

        // Example: three entries advance the pointer by 15.
        return (pointer);
    }

    // Lista de hijos de un nodo padre: cuenta y un byte por hijo (255 = ninguno)
    private void buildChildList(int nodeId) {
        byte[] db = data;

        // Since childBase equals choiceCount, this index is simply nodeId.
        int p = nodeOffsets[choiceCount + (nodeId - childBase)];
        int n = db[p++] & 0xFF;
        short[] k = new short[n];

        for (int i = 0; i < n; i++) {
            k[i] = (short) (db[p++] & 0xFF);

            // Byte 255 becomes -1.
            if (k[i] == 0xFF) {
                k[i] = -1;
            }
        }

        childLists[nodeId - childBase] = k;
    }

    // Los dos destinos de un nodo par (255 = ninguno)
    private void buildPairList(int nodeId) {
        byte[] db = data;

        // As with child lists, the index works out to nodeId.
        int p = nodeOffsets[choiceCount + childCount + (nodeId - pairBase)];
        short[] k = new short[2];
        k[0] = (short) (db[p++] & 0xFF);
        k[1] = (short) (db[p] & 0xFF);

        if (k[0] == 0xFF) {
            k[0] = -1;
        }

        if (k[1] == 0xFF) {
            k[1] = -1;
        }

        pairLists[nodeId - pairBase] = k;
    }

    /**
     * Ir a un destino: -1 nada, -2 primer hijo, -3 volver al nodo anterior,
     * 10 caso especial que termina volviendo, >= 0 opcion de menu.
     */
    private void goToNode(int target) {
        if (target != -1) {
            if (target == -2) {
                // Primer hijo del nodo padre
                if (childIds != null) {
                    if (childIds.length > 0) {
                        goToNode(childIds[0]);
                    }
                }
            } else if (target == 10) {
                // Value 10 is tested before the option branch, so option 10 never reaches
                // nodeNext. Progress is saved, an entry from the current language's table goes to
                // platformRequest with any exception ignored, and then it goes back one node.
                Game.setPaused(false);
                Settings.saveProgress();
                try {
                    platformRequest(GameCanvas.getLanguageTable()[GameCanvas.getLanguageIndex()][1]);
                } catch (Exception e) {
                }
                goToNode(-3);
            } else if (target == -3 && historyTop > 0) {
                // Regresar al ultimo nodo del historial
                fromChoice = false;

                // With an empty history there is nowhere to go back to; the popped node becomes
                // the next node.
                nextNode = history[--historyTop];

            } else if (target >= 0)
            // Opcion de menu
            {
                // Non-negative values are option numbers, turned into node ids through nodeNext.
                int next = nodeNext[target];

                if (next != -1) {
                    fromChoice = true;
                    nextNode = next;

                    // Guardar estado del menu
                    if (Game.shouldSaveNode(currentNode)) {
                        // Menu state is saved here only for nodes Game.shouldSaveNode allows.
                        nodeStates[currentNode] = (byte) currentMenu.getState();
                    }

                    // Guardar el nodo actual en el historial
                    if (recordHistory
                            && (nodeNext[target] != -1)) {
                        // Only nodes entered as menu or child nodes are pushed, because enterNode
                        // clears recordHistory for pairs.
                        history[historyTop++] = currentNode;
                    }
                }

                // The scene hears about the option even when its destination is -1.
                scene.selectChoice(target);
            }
        }
    }

    public final Menu createMenu() {
        return new Menu();
    }

    /**
     * Builds the node's table even if one is already cached, replacing it.
     */
    public final void ensureNode(int nodeId) {
        if (nodeId < 0 || nodeId >= choiceCount + pairCount + childCount) {
            return;
        }

        if (nodeId < choiceCount) // Menu
        {
            buildNode(nodeId);
        } else if (nodeId < choiceCount + childCount) // Lista de hijos
        {
            buildChildList(nodeId);
        } else if (nodeId < choiceCount + childCount + pairCount) // Par de destinos
        {
            buildPairList(nodeId);
        }
    }

    /**
     * Returns the raw key, negative for nodes in no group.
     */
    public final int getNodeKey(int index) {
        return (nodeKeys[index]);
    }

    public final void unloadNode(int index) {
        if ((index < 0) || (index >= choiceCount + pairCount + childCount)) {
            return;
        }

        // Solo los menus se descartan
        if (index < choiceCount) {
            // Only menus are dropped; child and pair lists stay cached.
            nodeMenus[index] = null;
        }
    }

    public final void unloadAll() {
        // nodeActions and nodeStates are kept, so rebuilt menus keep their saved state.
        for (int i = 0; i < nodeMenus.length; ++i) {
            nodeMenus[i] = null;
        }
    }

    public final void restart(int language) {
        if (finished) {
            // Menus are dropped only after init, when they exist; rebuilding loads their strings
            // again after the language switch.
            unloadAll();
        }

        GameCanvas.setLanguage(language);
        Game.setPaused(false);

        loadItems();
    }

    /**
     * Black fill, then the frame: top edge tiles between the side widths, left and right edges
     * between the corner heights, then the four corners last so they sit on top.
     */
    public static void paintBackground(Graphics g) {
        int w, h;
        w = GameCanvas.getScreenWidth();
        h = GameCanvas.getScreenHeight();

        g.setColor(0x00000000);
        g.fillRect(0, 0, w, h);

        if (leftEdge != null) {
            int right, left;
            left = leftEdge.width();

            right = w - rightEdge.width();

            int step = topEdge.width();
            int i;

            // Example: width 240, side widths 8 and a top tile 16 wide draw at 8, 24, up to 216,
            // which is 14 tiles.
            for (i = left; i < right; i += step) {
                topEdge.draw(g, i, 0);
            }
            int topY;
            topY = topLeftCorner.height();

            int bottomY;
            bottomY = h - bottomLeftCorner.height();

            int hgt = leftEdge.height();
            int y;

            for (y = topY; y < bottomY; y += hgt) {
                leftEdge.draw(g, 0, y);
                // The right edge and right corners are given x = w, and the bottom corners y = h.
                rightEdge.draw(g, w, y);
            }

            topLeftCorner.draw(g, 0, 0);
            topRightCorner.draw(g, w, 0);

            bottomLeftCorner.draw(g, 0, h);
            bottomRightCorner.draw(g, w, h);
        }
    }

    private static void buildShadowFrames() {
        // Built once; five frames of 800 black pixels each.
        if (Menu.shadowFrames == null) {
            Menu.shadowFrames = new Image[5];

            for (int i = 0, j, k; i < 5; ++i) {
                // Pixeles negros con alfa variable
                byte[] px = new byte[4 * 800];
                // Alfa decreciente por paso
                int alpha = 255 - (i * 255 / 5);

                j = 0;

                for (k = 0; k < 800; k++) {
                    px[j++] = 0;
                    px[j++] = 0;
                    px[j++] = 0;
                    px[j++] = (byte) alpha;
                }

                byte[] png = Sprite.buildAlphaImage(null, px, 0x10, 0x32, 0xFF, 0, 0, 1);
                Menu.shadowFrames[i] = Image.createImage(png, 0, png.length);
            }
        }
    }

    // Rellenar un area repitiendo la imagen de mosaico
    public final void paintTiles(Graphics g, int width, int height, int edge) {
        // Cargar mosaico
        if (tileImage == null) {
            // Same resource id as the tile loaded in phase 6.
            tileImage = GameCanvas.loadImage(0x10003);
        }

        // Each range is one tile height longer than asked, so coverage reaches the far side.
        // Example: a tile height of 16 with width 40 gives p = 0, 16, 32, 48.
        int p, m = tileImage.getHeight() + width, n = tileImage.getHeight() + height;

        for (p = 0; p < m; p += tileImage.getHeight()) {
            for (int l = 0; l < n; l += tileImage.getHeight()) {

                // Edge 0 anchors tiles bottom-centre going up from height. Edge 1 anchors them
                // top-centre from 0, edge 2 right-centre going left from width, and edge 3
                // left-centre. Any other edge draws nothing.
                switch (edge) {
                    case 0:
                        g.drawImage(tileImage, p, height - l, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    case 1:
                        g.drawImage(tileImage, p, l, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 2:
                        g.drawImage(tileImage, width - p, l, Graphics.VCENTER | Graphics.RIGHT);
                        break;
                    case 3:
                        g.drawImage(tileImage, p, l, Graphics.VCENTER | Graphics.LEFT);
                        break;
                }
            }
        }
    }

    /**
     * True during init and during each node load.
     */
    public static boolean isBusy() {
        return (busy);
    }

}
