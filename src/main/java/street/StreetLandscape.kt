/*
 * Assembles the street from a barrel sprite, seven houses, a terminal and a tower, all at distance
 * 170, and adds them as parts in a fixed order. Each house, the terminal and the tower is added
 * first and then set to auto attach. Getters expose houses one to five and the terminal. House6,
 * house7 and the tower are only reachable as parts, and in this class the constructor arguments
 * are only stored.
 */
package street

import landscape.LandscapePart
import welrivex.Street as StreetBase
import welrivex.WelriVex
import app.landscape.effects.SpritePart

class StreetLandscape(welriVex: WelriVex, street: StreetBase) : LandscapePart() {
  private var welriVex: WelriVex = welriVex

  private var street: StreetBase = street

  private var house1: House1Scene
  private var house2: House2Scene
  private var house3: House3Scene
  private var terminal: Terminal
  private var house4: House4Scene
  private var house5: House5Scene
  private var house6: House6Scene
  private var tower: Tower
  private var house7: House7Scene

  init {
    // The barrel gets no field and no setAutoAttach call, unlike every other part here.
    addPart(SpritePart("barrel", 170f))
    house1 = House1Scene("house1", 170f)
    addPart(house1)
    house1.setAutoAttach(true)

    house2 = House2Scene("house2", 170f)
    addPart(house2)
    house2.setAutoAttach(true)

    house3 = House3Scene("house3", 170f)
    addPart(house3)
    house3.setAutoAttach(true)

    terminal = Terminal("terminal", 170f)
    addPart(terminal)
    terminal.setAutoAttach(true)

    house4 = House4Scene("house4", 170f)
    addPart(house4)
    house4.setAutoAttach(true)

    house5 = House5Scene("house5", 170f)
    addPart(house5)
    house5.setAutoAttach(true)

    house6 = House6Scene("house6", 170f)
    addPart(house6)
    house6.setAutoAttach(true)

    tower = Tower("tower", 170f)
    addPart(tower)
    tower.setAutoAttach(true)

    house7 = House7Scene("house7", 170f)
    addPart(house7)
    house7.setAutoAttach(true)
  }

  fun getHouse1(): House1Scene {
    return house1
  }

  fun getHouse2(): House2Scene {
    return house2
  }

  fun getHouse3(): House3Scene {
    return house3
  }

  fun getHouse4(): House4Scene {
    return house4
  }

  fun getHouse5(): House5Scene {
    return house5
  }

  fun getTerminal(): Terminal {
    return terminal
  }

  /**
   * Both lifecycle overrides only delegate to the base class.
   */
  override fun onAttach() {
    super.onAttach()
  }

  override fun onStart() {
    super.onStart()
  }

  companion object
}
