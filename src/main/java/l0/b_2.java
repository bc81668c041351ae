package l0;

public class b_2 extends p_2
{
    public b_2()
    {
        r0();
    }

    private void r0()
    {
        o0(1);

        g0(new d_2(2))
                .g0(new c_2())
                .g0(new d_2(1));
    }
}
